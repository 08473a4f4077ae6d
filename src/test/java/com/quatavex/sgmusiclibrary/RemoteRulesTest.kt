/*
 * Tests the remote layer's rules against a MockWebServer. They cover how AccountLoginClient turns
 * HTTP answers into DeviceLoginResult, how SignalingClient treats relay messages, and what
 * RemoteDeviceManager sends over the relay on start and when pairing. relay() queues one WebSocket
 * upgrade on the server, points the signaling URL system property at it and returns a queue of
 * what clients send. next() drains that queue while idling the main looper, which MainScope work
 * needs in order to run under Robolectric. Harness is built here only for its app.
 */
package com.quatavex.sgmusiclibrary

import com.quatavex.sgmusiclibrary.data.db.LibraryDatabase
import com.quatavex.sgmusiclibrary.data.db.entity.PairedDeviceEntity
import com.quatavex.sgmusiclibrary.data.settings.SettingsRepository
import com.quatavex.sgmusiclibrary.remote.AccountLoginClient
import com.quatavex.sgmusiclibrary.remote.DeviceLoginResult
import com.quatavex.sgmusiclibrary.remote.PairingUiState
import com.quatavex.sgmusiclibrary.remote.RemoteDeviceManager
import com.quatavex.sgmusiclibrary.remote.SignalingClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.webrtc.PeerConnectionFactory

@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    private val server = MockWebServer()
    private val harness = Harness()

    @After fun stop() {
        runCatching { server.shutdown() } // a client still connected keeps its socket busy till then
    }

    /**
     * Responses are served in order, one per request, so result i answers responses[i].
     */
    private fun login(vararg responses: MockResponse): List<DeviceLoginResult> {
        responses.forEach(server::enqueue)
        // The base URL is passed without the trailing slash that server.url("/") ends with.
        val client = AccountLoginClient(server.url("/").toString().trimEnd('/'))
        return responses.map { runBlocking { client.login("a@b.c", "pw", "uuid", "Phone") } }
    }

    @Test fun accountLoginAnswersBecomeResults() {
        val results = login(
            MockResponse().setBody("""{"confirmation_id":7}"""),
            MockResponse().setBody("""{"confirmation_id":"x"}"""),
            MockResponse().setResponseCode(401).setBody("""{"message":"server words"}"""),
            MockResponse().setResponseCode(429),
            MockResponse().setResponseCode(429).setBody("""{"message":"Slow down."}"""),
        )
        // A numeric id gives Pending and a non-numeric one a bad-answer failure; a 401 shows a
        // fixed message and ignores the server's; a 429 shows the server's message when it has
        // one, otherwise its own.
        assertEquals(
            listOf(
                DeviceLoginResult.Pending(7), DeviceLoginResult.Failed("Unexpected response from server."),
                DeviceLoginResult.Failed("Incorrect email or password."),
                DeviceLoginResult.Failed("Too many attempts - try again later."), DeviceLoginResult.Failed("Slow down."),
            ),
            results,
        )
        // With the server shut down, the request cannot connect, and the failure says the server
        // could not be reached.
        server.shutdown()
        val unreachable = runBlocking { AccountLoginClient(server.url("/").toString().trimEnd('/')).login("a", "b", "c", "d") }
        assertTrue((unreachable as DeviceLoginResult.Failed).message.startsWith("Could not reach the server"))
    }

    /** A relay that sends [messages] to whoever connects, and records what it is sent. */
    private fun relay(vararg messages: String): LinkedBlockingQueue<String> {
        val received = LinkedBlockingQueue<String>()
        // Each upgrade serves one connection, so one relay() call covers a single client session.
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = messages.forEach { webSocket.send(it) }
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
            // Answers the client's close so the socket shuts down in both directions.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }))
        System.setProperty("sgmusiclibrary.signalingUrl", server.url("/ws").toString())
        return received
    }

    @Test fun signalingDropsPartialMessagesAndReplacesTurnCredentials() {
        relay(
            """{"type":"pair_approved","peer_uuid":"p","peer_name":"Desk"}""",
            """{"type":"turn_credentials","urls":["turn:a",1],"username":"u1","credential":"c1"}""",
            """{"type":"turn_credentials","urls":["turn:b"],"username":"u2","credential":"c2"}""",
            """not json""",
            """{"type":"pair_approved","peer_uuid":"p","peer_name":"Desk","shared_token":"t"}""",
        )
        val approvals = LinkedBlockingQueue<List<String>>()
        val scope = CoroutineScope(Dispatchers.IO)
        val client = SignalingClient(scope, "me")
        client.onPairApproved = { uuid, name, token -> approvals.add(listOf(uuid, name, token)) }
        client.start()
        // The approval without a token was sent first, so had it been delivered, poll would return
        // it instead; it was dropped, and the "not json" line before this one did not stop the
        // reading.
        assertEquals(listOf("p", "Desk", "t"), approvals.poll(10, TimeUnit.SECONDS))
        assertTrue(approvals.isEmpty())
        // There are three servers in all, and the last comes from the second turn message alone,
        // so its urls and username replaced those of the first message.
        val servers = client.iceServers
        assertEquals(3, servers.size)
        assertEquals(listOf("turn:b"), servers.last().urls)
        assertEquals("u2", servers.last().username)
        client.stop()
        // The loop ends with the socket: no reconnect 5 s later.
        server.takeRequest()
        assertNull(server.takeRequest(7, TimeUnit.SECONDS))
        scope.cancel()
    }

    /**
     * MainScope runs on the main looper, so the manager's work only proceeds while the tests idle
     * it.
     */
    private fun manager() = RemoteDeviceManager(
        harness.app, PeerConnectionFactory.builder().createPeerConnectionFactory(),
        LibraryDatabase.get(harness.app), SettingsRepository(harness.app), MainScope(),
    )

    private fun next(sent: LinkedBlockingQueue<String>): String {
        // Up to 100 rounds of idling plus a 100 ms wait, about 10 s in all; the first message
        // received is returned.
        repeat(100) { ShadowLooper.idleMainLooper(); sent.poll(100, TimeUnit.MILLISECONDS)?.let { return it } }
        throw AssertionError("the relay got nothing")
    }

    @Test fun startAutoConnectsPairedDevicesOnceRegistered() {
        val sent = relay()
        runBlocking { LibraryDatabase.get(harness.app).pairedDeviceDao().upsert(PairedDeviceEntity("desk", "Desk", "tok", 1)) }
        // A stored paired device is dialled on start: register goes first, then an offer to that
        // device carrying its token tok.
        manager().start()
        assertTrue(next(sent).contains("\"register\""))
        val offer = next(sent)
        assertTrue(offer.contains("\"target_uuid\":\"desk\",\"token\":\"tok\"") && offer.contains("\"kind\":\"offer\""))
    }

    @Test fun pairingNeedsTheRelayAndTimesOutWithoutAnAnswer() {
        val sent = relay()
        val manager = manager()
        manager.startPairing("ABC123")
        // Before start there is no relay connection, so pairing fails at once.
        assertEquals(PairingUiState.Error("Not connected to relay yet. Try again in a moment."), manager.pairingState.value)
        manager.start()
        assertTrue(next(sent).contains("\"register\""))
        // The client counts as connected just after register is queued.
        repeat(50) { if (manager.pairingState.value != PairingUiState.Waiting) { Thread.sleep(20); manager.startPairing("ABC123") } }
        assertEquals(PairingUiState.Waiting, manager.pairingState.value)
        assertTrue(next(sent).contains("\"pairing_code\":\"ABC123\""))
        // The timeout runs on the main looper's clock: after 29 s the state is still Waiting, and
        // after the 30th second it becomes the error.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertEquals(PairingUiState.Waiting, manager.pairingState.value)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(PairingUiState.Error("Timed out waiting for the desktop to respond."), manager.pairingState.value)
    }
}
