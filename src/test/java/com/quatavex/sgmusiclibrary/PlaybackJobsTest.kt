/*
 * Drives playback end to end through MainActivity's UI under Robolectric, with three 3000 ms
 * tracks put in the library database before each test. The harness rule has order 0, so it wraps
 * the Compose rule and is in place before the activity launches. Assertions read harness.service,
 * and current() turns its queue and current index into a track title. The first test follows play,
 * auto-advance, the Now Playing controls, queue removal and an equaliser slider. The second saves
 * shuffle and repeat, destroys the activity and service, and checks that a newly bound service
 * restores queue, position and modes.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.test.core.app.ActivityScenario
import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.TrackEntity
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.queue.RepeatMode
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @get:Rule(order = 0) val harness = Harness()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun tracks() = runBlocking {
        val dao = LibraryDatabase.get(harness.app).libraryDao()
        listOf("Alpha", "Beta", "Gamma").forEach {
            dao.insertTrack(TrackEntity(uri = "content://t/$it", fileName = "$it.mp3", title = it, artist = "Band", album = null, genre = null, year = null, durationMs = 3000))
        }
        // Makes runBlocking, and so the method, return Unit, which JUnit needs of a @Before
        // method.
        Unit
    }

    private fun waitFor(description: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Throws if the current entry is not a local track (the cast) or if its id is missing from the
     * database (the !!).
     */
    private fun current(): String = runBlocking {
        val entry = harness.service.queue.value[harness.service.currentIndex.value] as QueueEntry.Local
        LibraryDatabase.get(harness.app).libraryDao().getTrack(entry.trackId)!!.title
    }

    @Test fun playFromLibraryThenDriveNowPlaying() {
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Gamma").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Alpha").performClick()
        waitFor("Pause")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().size == 2 } // the row and the mini player
        // The end of a track plays the next one.
        ShadowLooper.idleMainLooper(3_500, TimeUnit.MILLISECONDS)
        // 3.5 s of main-looper time passes the 3000 ms length of Alpha, so its end is reached and
        // Beta becomes current.
        rule.waitUntil(5_000) { current() == "Beta" }

        rule.onNodeWithText("Band").performClick() // the mini player opens Now Playing
        rule.onNodeWithText("Queue").assertExists()
        rule.onNodeWithContentDescription("Next").performClick()
        rule.waitUntil(5_000) { current() == "Gamma" }
        // Previous follows Next with well under 3 s played, so it moves back to Beta rather than
        // restarting Gamma; QueueRulesTest checks the 3000 ms rule.
        rule.onNodeWithContentDescription("Previous").performClick()
        rule.waitUntil(5_000) { current() == "Beta" }
        // Each button's description names the current mode: shuffle goes from off to on, and
        // repeat cycles off, all, one.
        rule.onNodeWithContentDescription("Shuffle off").performClick()
        waitFor("Shuffle on")
        rule.onNodeWithContentDescription("Repeat off").performClick()
        rule.onNodeWithContentDescription("Repeat all").performClick()
        waitFor("Repeat one")
        // The queue is Alpha, Beta, Gamma with Beta at index 1; removing index 0 leaves Beta
        // current at index 0, which the next lines check.
        rule.onNodeWithContentDescription("Remove Alpha").performClick()
        rule.waitUntil(5_000) { harness.service.queue.value.size == 2 }
        assertEquals("Beta", current())
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Gamma").fetchSemanticsNodes().isNotEmpty() } // the row's name is read anew
        rule.onNodeWithText("Gamma").performClick()
        rule.waitUntil(5_000) { current() == "Gamma" }
        rule.onNodeWithContentDescription("Pause").performClick()
        waitFor("Play")

        // Sliders match only on their whole range info, so only bands at 0 on a -12..12 scale
        // count; [2] is the third of them, and the new gain is read back from SettingsRepository.
        rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(0f, -12f..12f, 0)))[2]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        rule.waitUntil(5_000) { runBlocking { SettingsRepository(harness.app).eqGains.first()[2] } == 6f }
    }

    @Test fun restartRestoresQueuePositionShuffleRepeat() {
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Gamma").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Beta").performClick()
        waitFor("Pause")
        harness.service.toggleShuffle()
        harness.service.cycleRepeat()
        // Saved after the earlier changes, before the service goes.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); runBlocking { SettingsRepository(harness.app).repeatMode.first() } == "ALL" }
        val queue = harness.service.queue.value
        // The activity is closed first, then the service is destroyed and the main looper drained,
        // so the new service and activity start from what was saved.
        rule.activityRule.scenario.close()
        harness.service.onDestroy()
        ShadowLooper.idleMainLooper()

        harness.bindNewService()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Two "Beta" nodes, the row and the mini player, show the restored state has reached
            // the UI before it is read; it comes back paused.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Beta").fetchSemanticsNodes().size == 2 }
            assertEquals(queue, harness.service.queue.value)
            assertEquals("Beta", current())
            assertTrue(harness.service.shuffle.value)
            assertEquals(RepeatMode.ALL, harness.service.repeatMode.value)
            assertEquals(false, harness.service.isPlaying.value)
        }
    }
}
