/*
 * Pairs through the UI with the desktop that Harness(withStandIn = true) provides, then browses
 * its library: it plays a track, queues another from the long-press menu and marks it a favourite.
 * It reaches into RemoteLibraryViewModel's session to check that fetching an unknown track throws
 * IOException. It then destroys the activity and service, binds a new service and relaunches, and
 * checks that the mini player and the favourites come back.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.quatavex.sgmusiclibrary.queue.QueueEntry
import com.quatavex.sgmusiclibrary.ui.RemoteLibraryViewModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLibraryJobsTest {
    @get:Rule(order = 0) val harness = Harness(withStandIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun heart(description: String, title: String) =
        rule.onNode(hasContentDescription(description) and hasParent(hasText(title)))

    @Test fun browsePlayQueueAndFavouriteADesktopsTracks() {
        rule.onNodeWithContentDescription("Remote").performClick()
        waitForText("No paired device")
        rule.onNodeWithContentDescription("Connected Devices").performClick()
        rule.onNode(hasSetTextAction() and hasText("6-character pairing code")).performTextInput("ABC123")
        rule.onNodeWithText("Pair").performClick()
        waitForText("Paired with Stand-in Desktop!")
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Night Relay")

        rule.onNodeWithText("Harbour Lights").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Harbour Lights").fetchSemanticsNodes().size == 2 } // row and mini player
        rule.onNodeWithText("Night Relay").performTouchInput { longClick() }
        rule.onNodeWithText("Add to Queue").performClick()
        // Add to Queue appends one entry, which brings the queue to three.
        rule.waitUntil(5_000) { harness.service.queue.value.size == 3 }
        heart("Add to favourites", "Night Relay").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Remove from favourites").fetchSemanticsNodes().isNotEmpty() }

        val viewModel = ViewModelProvider(rule.activity)[RemoteLibraryViewModel::class.java]
        // The peer's id comes from the first queued entry, which the cast requires to be remote.
        val peer = (harness.service.queue.value.first() as QueueEntry.Remote).peerUuid
        val session = viewModel.manager.getSession(peer)!!
        // runBlocking inside the lambda lets the suspending fetch throw its IOException to
        // assertThrows.
        assertThrows(IOException::class.java) { runBlocking { session.fetchTrack("no-such-track", File(harness.app.cacheDir, "x")) } }

        // The activity is closed before the service is destroyed and a new one bound, so what is
        // seen afterwards must come from saved state.
        rule.activityRule.scenario.close()
        harness.service.onDestroy()
        harness.bindNewService()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Harbour Lights") // the mini player, from the cached names
            rule.onNodeWithContentDescription("Remote").performClick()
            waitForText("Night Relay")
            // The favourite set before the restart is kept, and a track never marked stays
            // unmarked.
            heart("Remove from favourites", "Night Relay").assertExists()
            heart("Add to favourites", "Harbour Lights").assertExists()
        }
    }
}
