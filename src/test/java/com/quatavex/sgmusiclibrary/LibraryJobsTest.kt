package com.quatavex.sgmusiclibrary

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    @get:Rule(order = 0) val harness = Harness()
    @get:Rule(order = 1) val folder = TemporaryFolder()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun documents() {
        FakeDocuments.install(folder.root)
        FakeDocuments.audio("blue-train.mp3", "Blue Train", "John Coltrane", "Blue Train", "Jazz", "1957")
        FakeDocuments.audio("naima.mp3", null, "John Coltrane", "Giant Steps", "Jazz", "1960")
        folder.newFile("mix.m3u").writeText("#EXTM3U\nnaima.mp3\nC:\\Music\\blue-train.mp3\nmissing.mp3\n")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Library ⋮ → [item], and the system picker answers with [result]. */
    private fun pick(item: String, result: Intent) {
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        var started = activity.nextStartedActivityForResult
        while (started.intent.action == android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            started = activity.nextStartedActivityForResult
        }
        activity.receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    private fun addFiles(vararg names: String) {
        val uris = names.map { FakeDocuments.document(it) }
        pick("Add Files", Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        })
        waitForText("naima") // imported in order, so Blue Train is in too
    }

    @Test fun addFilesReadsTagsWithFileNameFallback() {
        addFiles("blue-train.mp3", "naima.mp3", "mix.m3u")
        rule.onNodeWithText("Artists").performClick()
        rule.onAllNodesWithText("John Coltrane").assertCountEquals(1)
        rule.onNodeWithText("Year").performClick()
        rule.onNodeWithText("1957").assertIsDisplayed()
    }

    @Test fun addFolderIsWatchedAndRemovable() {
        FakeDocuments.audio("Music/sub/deep.mp3", "Deep Song", "Nobody", "Depths", "Ambient", "2001")
        pick("Add Folder", Intent().setData(FakeDocuments.tree("Music")))
        waitForText("Deep Song")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Watched Folders").performClick()
        rule.onNodeWithText("Music").assertIsDisplayed()
        rule.onNodeWithContentDescription("Remove").performClick()
        waitForText("No folders yet.")
    }

    @Test fun browseDrillDownSearchAndSheets() {
        addFiles("blue-train.mp3", "naima.mp3")
        rule.onNodeWithText("Artists").performClick()
        rule.onNodeWithText("John Coltrane").performClick()
        rule.onNodeWithText("All tracks").assertIsDisplayed()
        rule.onNodeWithText("Giant Steps").performClick()
        waitForText("naima")
        rule.onAllNodesWithText("Blue Train").assertCountEquals(0)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("All tracks").performClick()
        waitForText("Blue Train")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("Back").performClick()

        rule.onNodeWithText("Albums").performClick()
        rule.onNodeWithText("Giant Steps").performTouchInput { longClick() }
        waitForText("1 track")
        rule.onNodeWithText("Play All").assertIsDisplayed()
        androidx.test.espresso.Espresso.pressBack()
        rule.waitForIdle()

        rule.onNodeWithText("All").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("NAIM")
        rule.waitForIdle()
        rule.onAllNodesWithText("Blue Train").assertCountEquals(0)
        rule.onNodeWithText("naima").performTouchInput { longClick() }
        rule.onNodeWithText("Play Next").assertIsDisplayed()
        rule.onNodeWithText("Add to Queue").assertIsDisplayed()
    }

    @Test fun alphaRailJumpsOnLongLists() {
        runBlocking {
            val dao = com.quatavex.sgmusiclibrary.data.db.LibraryDatabase.get(harness.app).libraryDao()
            ('A'..'Z').flatMap { c -> (1..2).map { "${c}a$it" } }.forEach {
                dao.insertTrack(TrackEntity(uri = "content://t/$it", fileName = it, title = it, artist = it, album = null, genre = null, year = null, durationMs = 0))
            }
        }
        rule.onNodeWithText("Artists").performClick()
        waitForText("Aa1")
        rule.onAllNodesWithText("Qa1").assertCountEquals(0)
        rule.onNodeWithText("Q").performClick()
        waitForText("Qa1")
    }

    @Test fun heartTogglesFavourites() {
        addFiles("blue-train.mp3", "naima.mp3")
        rule.onNode(hasContentDescription("Add to favourites") and hasParent(hasText("Blue Train"))).performClick()
        rule.onNodeWithContentDescription("Favourites").performClick()
        waitForText("Blue Train")
        rule.onAllNodesWithText("naima").assertCountEquals(0)
        rule.onNodeWithContentDescription("Remove from favourites").performClick()
        waitForText("No favourites yet — tap the heart on any track.")
    }

    @Test fun playlistOpensToItsTracksInFileOrder() {
        addFiles("blue-train.mp3", "naima.mp3", "mix.m3u")
        rule.onNodeWithContentDescription("Playlists").performClick()
        waitForText("mix")
        rule.onNodeWithText("mix").performClick()
        waitForText("naima")
        val titles = rule.onAllNodes(hasText("naima") or hasText("Blue Train")).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text }
        org.junit.Assert.assertEquals(listOf("naima", "Blue Train"), titles)
        rule.onNodeWithText("naima").performTouchInput { longClick() }
        rule.onNodeWithText("Play Now").assertIsDisplayed()
    }
}
