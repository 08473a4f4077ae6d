/*
 * UI tests of the Connected Devices screen with Harness(withStandIn = true), whose
 * standIn.accountApi records login requests and lets the test confirm or decline them. One test
 * pairs by code after a refused code, then connects, disconnects and unpairs. The other logs in
 * with a wrong password, then with approved and declined requests, then uses Activate Sharing. The
 * helpers differ in how they wait: waitForText only polls the UI, until also runs pending
 * main-looper work, and waitAdvancing also moves the main looper's clock a second per poll.
 */
package com.quatavex.sgmusiclibrary

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToNode
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RemoteDevicesJobsTest {
    @get:Rule(order = 0) val harness = Harness(withStandIn = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Idles the main looper on each poll without moving its clock, so posted work runs but delays
     * do not elapse.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    /** Waits with the clock running, so delays (the login poll) elapse. */
    private fun waitAdvancing(text: String) = rule.waitUntil(10_000) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun clickRow(description: String) {
        // A row further down must be scrolled into view before it can be clicked; onNode needs
        // exactly one scrollable node on screen.
        rule.onNode(hasScrollAction()).performScrollToNode(hasContentDescription(description))
        rule.onNodeWithContentDescription(description).performClick()
    }

    private fun openConnectedDevices() {
        rule.onNodeWithContentDescription("Remote").performClick()
        rule.onNodeWithContentDescription("Connected Devices").performClick()
        waitForText("Add Device")
    }

    private fun type(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test fun pairConnectDisconnectAndUnpair() {
        openConnectedDevices()
        type("6-character pairing code", "abc999")
        rule.onNodeWithText("Pair").performClick()
        // abc999 is refused, and the error dialog must be dismissed before the field can be used
        // again.
        waitForText("No desktop is showing that pairing code.")
        rule.onNodeWithText("Dismiss").performClick()

        // The field now holds ABC999, so the entry was upper-cased; replacement swaps the whole
        // text for the code that pairs.
        rule.onNode(hasSetTextAction() and hasText("ABC999")).performTextReplacement("abc123")
        rule.onNodeWithText("Pair").performClick()
        waitForText("Paired with Stand-in Desktop!")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Stand-in Desktop"))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Connected").fetchSemanticsNodes().isNotEmpty() }
        clickRow("Disconnect")
        waitForText("Disconnected")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Connected").fetchSemanticsNodes().isNotEmpty() }
        clickRow("Unpair")
        // Unpairing the only device removes the Paired Devices heading.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Paired Devices").fetchSemanticsNodes().isEmpty() }
    }

    // On the default 480dp screen the Activate Sharing dialog's measuring never settles under Robolectric.
    @Config(qualifiers = "w800dp-h1000dp")
    @Test fun accountLoginConfirmedDeclinedAndActivateSharing() {
        val api = harness.standIn!!.accountApi
        openConnectedDevices()
        type("Email", "owner@example.com")
        type("Password", "wrong")
        rule.onNodeWithText("Log In").performClick()
        waitForText("Incorrect email or password.")

        type("Password", "secret")
        rule.onNodeWithText("Log In").performClick()
        waitForText("Waiting for approval")
        // Confirming needs the request's id, so this waits until the login has reached the account
        // API.
        until { api.requests.isNotEmpty() }
        api.confirm(api.requests.last().id)
        waitAdvancing("Your device has been confirmed.")
        // A confirmed login is recorded with the listener role.
        assertEquals("listener", api.requests.last().role)

        type("Password", "secret")
        rule.onNodeWithText("Log In").performClick()
        until { api.requests.size == 2 }
        // The second login's request is declined by the id 2.
        api.decline(2)
        waitAdvancing("The account owner declined this device.")

        rule.onNodeWithText("Activate Sharing").performClick()
        // The one editable field inside the dialog takes the password.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("secret")
        rule.onNodeWithText("Confirm").performClick()
        until { api.requests.size == 3 }
        // Activate Sharing makes a third request, with the host role and the email typed at the
        // start.
        assertEquals("host", api.requests.last().role)
        assertEquals("owner@example.com", api.requests.last().email)
    }
}
