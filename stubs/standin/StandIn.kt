// The one stand-in program for the outside parts this machine lacks: the account API, the
// signaling relay (both on one loopback port) and a paired desktop. It sets the system properties
// that point the app at it.
package standin

import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Starts one loopback MockWebServer that upgrades /ws to the relay and routes other paths to the
 * account API, with 404 for anything else. It then starts the desktop against that server and sets
 * the two system properties. main reads confirm N or decline N lines from stdin until it ends,
 * then closes.
 */
class StandIn(
    accounts: Map<String, String> = mapOf("owner@example.com" to "secret"),
    pairingCode: String = "ABC123",
    musicDir: File = File("stubs/desktop-music"),
    loginExpiryMs: Long = 10 * 60_000,
    port: Int = 0,
) : AutoCloseable {
    val accountApi = AccountApi(accounts, loginExpiryMs)
    private val relay = Relay()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/ws") MockResponse().withWebSocketUpgrade(relay.listener())
                else accountApi.dispatch(request) ?: MockResponse().setResponseCode(404)
        }
        start(InetAddress.getLoopbackAddress(), port)
    }
    val baseUrl = "http://127.0.0.1:${server.port}"
    val signalingUrl = "ws://127.0.0.1:${server.port}/ws"
    val desktop = Desktop(signalingUrl, "Stand-in Desktop", pairingCode, musicDir)

    init {
        System.setProperty("sgmusiclibrary.accountApiBaseUrl", baseUrl)
        System.setProperty("sgmusiclibrary.signalingUrl", signalingUrl)
    }

    override fun close() {
        desktop.close()
        runCatching { server.shutdown() } // an app still connected keeps its socket busy till then
    }

    companion object {
        /** Runs until stdin ends; "confirm N" / "decline N" are the account owner's answers. */
        @JvmStatic fun main(args: Array<String>) {
            val standIn = StandIn(port = args.firstOrNull()?.toIntOrNull() ?: 0)
            println("account API ${standIn.baseUrl}  relay ${standIn.signalingUrl}  desktop pairing code ${standIn.desktop.pairingCode}")
            println("owner: POST ${standIn.baseUrl}/owner/device-login/{id}/confirm|decline, or type: confirm N | decline N")
            generateSequence(::readLine).forEach { line ->
                val (verb, id) = line.trim().split(Regex("\\s+")).let { it.getOrNull(0) to it.getOrNull(1)?.toIntOrNull() }
                val done = when {
                    id == null -> false
                    verb == "confirm" -> standIn.accountApi.confirm(id)
                    verb == "decline" -> standIn.accountApi.decline(id)
                    else -> false
                }
                println(if (done) "$verb $id: done" else "usage: confirm N | decline N (a pending request)")
            }
            standIn.close()
        }
    }
}
