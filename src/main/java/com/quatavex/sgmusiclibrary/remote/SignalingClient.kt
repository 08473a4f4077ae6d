package com.quatavex.sgmusiclibrary.remote

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.webrtc.PeerConnection

// STUN-only fallback used while no TURN credentials have been received.
private val STUN_ONLY = listOf(
    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
    PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
)

/**
 * Maintains a permanent WebSocket connection to the signaling server
 * and forwards inbound WebRTC signal messages (SDP offers/answers, trickled ICE
 * candidates) to [onSignal] on the OkHttp IO thread.
 *
 * ICE configuration has two layers:
 *   - STUN_ONLY: built-in STUN-only fallback used when the server provides no
 *     TURN credentials
 *   - cachedIceServers: populated from a turn_credentials server reply; merged
 *     with the STUN fallback
 */
class SignalingClient(
    private val scope: CoroutineScope,
    private val deviceUuid: String
) {
    // OkHttp pings every 20 s, so a dead link shows up as onFailure and ends the current loop
    // pass.
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    // Replaced on each reconnect and null between passes, so the send methods return false or do
    // nothing then.
    private var webSocket: WebSocket? = null
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    // Updated when the server responds to get_turn_credentials; merged with STUN_ONLY.
    @Volatile private var cachedIceServers: List<PeerConnection.IceServer>? = null

    /** ICE servers to use when building a PeerConnection. */
    val iceServers: List<PeerConnection.IceServer>
        get() = cachedIceServers ?: STUN_ONLY

    // Fired on the OkHttp IO thread for parsed `signal` messages.
    var onSignal: ((fromUuid: String, payload: JsonObject) -> Unit)? = null

    // Fired on the OkHttp IO thread when the server approves or declines a pairing request.
    var onPairApproved: ((peerUuid: String, peerName: String, sharedToken: String) -> Unit)? = null
    var onPairDeclined: (() -> Unit)? = null
    var onPairError: ((message: String) -> Unit)? = null

    // The running connection loop; stop() cancels it.
    private var loopJob: Job? = null

    /**
     * Starts the connection loop, which reconnects 5 s after each disconnect until [stop].
     */
    fun start() {
        loopJob = scope.launch { connectLoop() }
    }

    // Each pass opens one socket and waits for it to end. onOpen re-sends register every time, so
    // the server learns this UUID again after each reconnect.
    private suspend fun connectLoop() = coroutineScope {
        while (true) {
            // Completed by onClosed or onFailure, whichever fires first; that ends this pass.
            val done = CompletableDeferred<Unit>()
            val request = Request.Builder()
                .url(System.getProperty("sgmusiclibrary.signalingUrl") ?: "wss://signal.app.example/ws")
                .build()
            webSocket = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"register","device_uuid":"$deviceUuid"}""")
                    _connected.value = true
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    dispatch(text)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    _connected.value = false
                    done.complete(Unit)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    _connected.value = false
                    done.complete(Unit)
                }
            })

            // App-level ping every 60 s, on top of OkHttp's 20 s frames. It is cancelled when the
            // socket ends, so passes don't pile up jobs, and with the loop.
            val pingJob = launch {
                while (true) {
                    delay(60_000)
                    webSocket?.send("""{"type":"ping"}""")
                }
            }

            done.await()
            pingJob.cancel()
            webSocket = null
            // Fixed 5 s wait that never grows, so a server that keeps failing sees a reconnect
            // about every 5 s.
            delay(5_000)
        }
    }

    fun stop() {
        loopJob?.cancel()
        webSocket?.close(1000, "App stopping")
        webSocket = null
    }

    /** Cancels the current WebSocket, triggering the outer loop to reconnect. */
    fun forceReconnect() {
        // cancel() drops the socket at once; onFailure then ends the pass and the loop reconnects
        // 5 s later.
        webSocket?.cancel()
    }

    // JsonPrimitive writes a quoted, escaped string, so quotes in the code or name keep the JSON
    // valid. The result is false when no socket is open or OkHttp refuses the message.
    fun sendPairRequest(pairingCode: String, requesterName: String): Boolean =
        webSocket?.send(
            """{"type":"pair_request","pairing_code":${JsonPrimitive(pairingCode)},"requester_name":${JsonPrimitive(requesterName)}}"""
        ) == true

    /** Sends an SDP offer, answer, or ICE candidate to [targetUuid] via the signaling server. */
    fun sendSignal(targetUuid: String, token: String, payload: String): Boolean =
        webSocket?.send(
            """{"type":"signal","target_uuid":"$targetUuid","token":"$token","payload":$payload}"""
        ) == true

    /** Requests fresh TURN credentials. Reply arrives as a `turn_credentials` message. */
    fun sendGetTurnCredentials() {
        webSocket?.send("""{"type":"get_turn_credentials"}""")
    }

    private fun dispatch(text: String) {
        // Unparseable text and non-object JSON are dropped silently.
        val obj = try { json.parseToJsonElement(text).jsonObject } catch (e: Exception) { return }
        when (obj["type"]?.jsonPrimitive?.content) {
            "pair_approved" -> {
                // A missing callback or any missing field drops the whole message, so the callback
                // never gets partial data.
                val callback     = onPairApproved ?: return
                val peerUuid     = obj["peer_uuid"]?.jsonPrimitive?.content     ?: return
                val peerName     = obj["peer_name"]?.jsonPrimitive?.content     ?: return
                val sharedToken  = obj["shared_token"]?.jsonPrimitive?.content  ?: return
                callback(peerUuid, peerName, sharedToken)
            }
            "pair_declined" -> onPairDeclined?.invoke()
            "error" -> onPairError?.invoke(obj["message"]?.jsonPrimitive?.content ?: "Unknown error")
            "signal" -> {
                val callback = onSignal ?: return
                val fromUuid = obj["from_uuid"]?.jsonPrimitive?.content ?: return
                val payload  = obj["payload"]?.jsonObject ?: return
                callback(fromUuid, payload)
            }
            "turn_credentials" -> {
                // Non-string entries in the urls array are skipped.
                val urls       = obj["urls"]?.jsonArray?.mapNotNull {
                    (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content
                } ?: return
                val username   = obj["username"]?.jsonPrimitive?.content   ?: return
                val credential = obj["credential"]?.jsonPrimitive?.content ?: return
                // All urls share one username and credential in a single IceServer.
                val turn = PeerConnection.IceServer.builder(urls)
                    .setUsername(username)
                    .setPassword(credential)
                    .createIceServer()
                // This replaces any earlier TURN entry rather than appending, e.g. 2 STUN + 1 TURN
                // = 3 servers. @Volatile makes the new list visible to iceServers readers on other
                // threads.
                cachedIceServers = STUN_ONLY + turn
            }
            else -> Unit
        }
    }
}
