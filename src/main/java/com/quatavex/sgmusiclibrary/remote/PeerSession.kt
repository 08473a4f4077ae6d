package com.quatavex.sgmusiclibrary.remote

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * One WebRTC session with a paired desktop, this device being the offerer. The offer goes through
 * the signaling relay with the shared token; [onAnswerReceived] applies the desktop's answer. The
 * data channel carries the library: JSON requests and replies as text, a track's audio as binary
 * pieces (a 4-byte request id, then bytes).
 */
class PeerSession(
    private val factory: PeerConnectionFactory,
    private val peerUuid: String,
    private val sharedToken: String,
    private val signalingClient: SignalingClient,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(PeerConnectionState.CONNECTING)
    val state: StateFlow<PeerConnectionState> = _state.asStateFlow()

    private var peerConnection: PeerConnection? = null
    private var channel: DataChannel? = null
    private val json = Json { ignoreUnknownKeys = true }
    private val nextRequestId = AtomicInteger(1)
    private val pending = ConcurrentHashMap<Int, Request>()

    private class Request(val result: CompletableDeferred<JsonObject>, val sink: OutputStream? = null)

    private val noopSdpObserver = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = fail()
        override fun onSetFailure(error: String) = fail()
    }

    suspend fun connect(token: String) {
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                if (state == PeerConnection.PeerConnectionState.FAILED) fail()
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
            override fun onIceCandidate(candidate: IceCandidate) = Unit
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
            override fun onAddStream(stream: MediaStream) = Unit
            override fun onRemoveStream(stream: MediaStream) = Unit
            override fun onDataChannel(channel: DataChannel) = Unit
            override fun onRenegotiationNeeded() = Unit
        }
        val pc = factory.createPeerConnection(signalingClient.iceServers, observer) ?: return fail()
        peerConnection = pc
        val dc = pc.createDataChannel("library", DataChannel.Init())
        channel = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            override fun onStateChange() {
                when (dc.state()) {
                    DataChannel.State.OPEN -> if (_state.value == PeerConnectionState.CONNECTING) {
                        _state.value = PeerConnectionState.CONNECTED
                    }
                    DataChannel.State.CLOSED -> fail()
                    else -> Unit
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) = onChannelMessage(buffer)
        })
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(noopSdpObserver, desc)
                val payload = buildJsonObject {
                    put("kind", "offer")
                    put("sdp", desc.description)
                    put("type", desc.type.canonicalForm())
                }
                if (!signalingClient.sendSignal(peerUuid, token, payload.toString())) fail()
            }
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) = fail()
            override fun onSetFailure(error: String) = fail()
        }, MediaConstraints())
    }

    fun onAnswerReceived(sdp: String, type: String) {
        val description = SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)
        peerConnection?.setRemoteDescription(noopSdpObserver, description)
    }

    fun close() {
        _state.value = PeerConnectionState.DISCONNECTED
        channel?.close()
        peerConnection?.close()
        failPending("Session closed")
    }

    /** The desktop's shared library. */
    suspend fun requestTracks(): List<RemoteTrack> =
        request("list_tracks") {}["tracks"]!!.jsonArray.map { element ->
            val o = element.jsonObject
            RemoteTrack(
                id = o["id"]!!.jsonPrimitive.content,
                title = o["title"]!!.jsonPrimitive.content,
                artist = o["artist"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                album = o["album"]?.jsonPrimitive?.takeIf { it.isString }?.content,
                durationMs = o["duration_ms"]?.jsonPrimitive?.longOrNull ?: 0,
            )
        }

    /** Writes one track's audio to [dest]; an unknown id or a closed session throws IOException. */
    suspend fun fetchTrack(trackId: String, dest: File) {
        val tmp = File(dest.path + ".part")
        try {
            tmp.outputStream().use { out -> request("get_track", out) { put("id", trackId) } }
            if (!tmp.renameTo(dest)) throw IOException("Could not store $trackId")
        } finally {
            tmp.delete()
        }
    }

    private suspend fun request(
        type: String,
        sink: OutputStream? = null,
        fields: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): JsonObject {
        val dc = channel
        if (dc == null || _state.value != PeerConnectionState.CONNECTED) throw IOException("Not connected")
        val id = nextRequestId.getAndIncrement()
        val req = Request(CompletableDeferred(), sink)
        pending[id] = req
        val message = buildJsonObject { put("type", type); put("request_id", id); fields() }
        val bytes = ByteBuffer.wrap(message.toString().toByteArray())
        if (!dc.send(DataChannel.Buffer(bytes, false))) {
            pending.remove(id)
            throw IOException("Could not send")
        }
        val reply = req.result.await()
        if (reply["type"]?.jsonPrimitive?.content == "error") {
            throw IOException(reply["message"]?.jsonPrimitive?.content ?: "Peer error")
        }
        return reply
    }

    private fun onChannelMessage(buffer: DataChannel.Buffer) {
        val data = buffer.data
        if (buffer.binary) {
            if (data.remaining() < 4) return
            val req = pending[data.int] ?: return
            val bytes = ByteArray(data.remaining()).also { data.get(it) }
            try {
                req.sink?.write(bytes)
            } catch (e: IOException) {
                req.result.completeExceptionally(e)
            }
            return
        }
        val text = ByteArray(data.remaining()).also { data.get(it) }.toString(Charsets.UTF_8)
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val id = runCatching { obj["request_id"]!!.jsonPrimitive.int }.getOrNull() ?: return
        pending.remove(id)?.result?.complete(obj)
    }

    private fun fail() {
        if (_state.value != PeerConnectionState.DISCONNECTED) _state.value = PeerConnectionState.FAILED
        failPending("Connection lost")
    }

    private fun failPending(message: String) {
        pending.keys.toList().forEach { pending.remove(it)?.result?.completeExceptionally(IOException(message)) }
    }
}
