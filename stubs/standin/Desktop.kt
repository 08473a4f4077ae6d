// Stand-in for a paired desktop: it registers with the relay, shows a pairing code, approves a
// request that carries that code (declines any other), answers offers through the org.webrtc
// stand-in and shares a folder of audio files over the data channel: their tags in the track list,
// their bytes on request.
package standin

import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Connects to the relay when built and, once the socket opens, registers a random uuid and
 * announces its pairing code. It approves a pair request only when its code matches, with a fresh
 * random shared token each time. An offer signal gets a peer connection from the org.webrtc
 * classes, which takes the offer, and the created answer goes back with the same token. Each data
 * channel opened to it takes JSON requests keyed by request_id. list_tracks returns tags read with
 * jaudiotagger, with the title falling back to the file name. get_track streams the file in binary
 * chunks of up to 16 KiB, each prefixed by the four-byte request_id, then sends track_end. The
 * folder is rescanned on every request.
 */
class Desktop(
    relayUrl: String,
    val name: String,
    val pairingCode: String,
    private val musicDir: File,
) {
    val uuid = UUID.randomUUID().toString()
    private val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    private val connections = mutableListOf<PeerConnection>()
    private val client = OkHttpClient()
    private val socket: WebSocket = client.newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"type":"register","device_uuid":"$uuid"}""")
            webSocket.send("""{"type":"pairing_code","code":"$pairingCode"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handle(Json.parseToJsonElement(text).jsonObject)
    })

    /** The shared files by id: the file's path under the folder. */
    private val files: Map<String, File>
        get() = musicDir.walkTopDown().filter { it.isFile && it.extension.lowercase() in AUDIO }
            .associateBy { it.relativeTo(musicDir).invariantSeparatorsPath }

    fun close() {
        synchronized(connections) { connections.forEach { it.close() } }
        socket.close(1000, "stand-in desktop stopping")
        client.dispatcher.executorService.shutdown()
    }

    private fun handle(msg: JsonObject) {
        fun field(name: String) = msg[name]?.jsonPrimitive?.content
        when (field("type")) {
            "pair_request" -> {
                val approved = field("pairing_code") == pairingCode
                println("stand-in desktop: pairing request from '${field("requester_name")}' ${if (approved) "approved" else "declined"}")
                socket.send(buildJsonObject {
                    put("type", "pair_response"); put("target_uuid", field("from_uuid")); put("approved", approved)
                    put("peer_name", name); put("shared_token", UUID.randomUUID().toString())
                }.toString())
            }
            "signal" -> {
                val payload = msg["payload"]?.jsonObject ?: return
                if (payload["kind"]?.jsonPrimitive?.content == "offer") {
                    answer(field("from_uuid")!!, field("token")!!, payload["sdp"]!!.jsonPrimitive.content)
                }
            }
        }
    }

    private fun answer(phone: String, token: String, offer: String) {
        val pc = factory.createPeerConnection(emptyList<Any>(), object : PeerConnection.Observer {
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = Unit
            override fun onDataChannel(dataChannel: DataChannel) = serve(dataChannel)
        }) ?: return
        synchronized(connections) { connections += pc }
        val quiet = object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) = Unit
            override fun onSetSuccess() = Unit
            override fun onCreateFailure(error: String) = Unit
            override fun onSetFailure(error: String) = Unit
        }
        pc.setRemoteDescription(quiet, SessionDescription(SessionDescription.Type.OFFER, offer))
        pc.createAnswer(object : SdpObserver by quiet {
            override fun onCreateSuccess(desc: SessionDescription) {
                pc.setLocalDescription(quiet, desc)
                val payload = buildJsonObject { put("kind", "answer"); put("sdp", desc.description); put("type", "answer") }
                socket.send(buildJsonObject {
                    put("type", "signal"); put("target_uuid", phone); put("token", token); put("payload", payload)
                }.toString())
            }
        }, MediaConstraints())
    }

    private fun serve(channel: DataChannel) = channel.registerObserver(object : DataChannel.Observer {
        override fun onBufferedAmountChange(previousAmount: Long) = Unit
        override fun onStateChange() = Unit
        override fun onMessage(buffer: DataChannel.Buffer) {
            if (buffer.binary) return
            val text = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }.toString(Charsets.UTF_8)
            val msg = Json.parseToJsonElement(text).jsonObject
            val requestId = msg["request_id"]!!.jsonPrimitive.int
            fun reply(body: JsonObject) = channel.send(DataChannel.Buffer(ByteBuffer.wrap(body.toString().toByteArray()), false))
            when (msg["type"]?.jsonPrimitive?.content) {
                "list_tracks" -> reply(buildJsonObject {
                    put("request_id", requestId); put("type", "tracks")
                    put("tracks", buildJsonArray { files.forEach { (id, file) -> add(describe(id, file)) } })
                })
                "get_track" -> {
                    val file = files[msg["id"]?.jsonPrimitive?.content]
                    if (file == null) {
                        reply(buildJsonObject { put("request_id", requestId); put("type", "error"); put("message", "Unknown track") })
                        return
                    }
                    file.inputStream().use { input ->
                        val chunk = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(chunk)
                            if (n < 0) break
                            val piece = ByteBuffer.allocate(4 + n).putInt(requestId).put(chunk, 0, n)
                            channel.send(DataChannel.Buffer(piece.flip() as ByteBuffer, true))
                        }
                    }
                    reply(buildJsonObject { put("request_id", requestId); put("type", "track_end") })
                }
                else -> reply(buildJsonObject { put("request_id", requestId); put("type", "error"); put("message", "Unknown request") })
            }
        }
    })

    private fun describe(id: String, file: File) = buildJsonObject {
        val audio = runCatching { AudioFileIO.read(file) }.getOrNull()
        fun tag(key: FieldKey) = audio?.tag?.getFirst(key)?.takeIf { it.isNotBlank() }
        put("id", id)
        put("title", tag(FieldKey.TITLE) ?: file.nameWithoutExtension)
        put("artist", tag(FieldKey.ARTIST))
        put("album", tag(FieldKey.ALBUM))
        put("duration_ms", ((audio?.audioHeader?.preciseTrackLength ?: 0.0) * 1000).toLong())
    }

    private companion object {
        val AUDIO = setOf("mp3", "m4a", "flac", "ogg", "wav", "aiff")
    }
}
