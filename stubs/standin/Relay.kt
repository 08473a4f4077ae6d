// Stand-in for the signaling relay (SignalingClient's WebSocket): registers devices, routes
// pair_request by pairing code to the desktop showing it, hands pair_approved / pair_declined /
// error back, forwards signal between paired devices whose token matches, answers
// get_turn_credentials and ping.
package standin

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Keeps three maps, all changed under the Relay's lock: uuid to socket, pairing code to desktop
 * uuid, and each paired set of two uuids to its shared token. A pair_request goes to the desktop
 * showing that code, and an approved pair_response stores the token and tells the phone. A signal
 * is forwarded only when the sender's token matches the pair's, and a closed socket is dropped
 * only if it is still the one registered.
 */
class Relay {
    private val sockets = mutableMapOf<String, WebSocket>()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<Set<String>, String>()

    /** A listener for one upgraded connection. */
    fun listener(): WebSocketListener = object : WebSocketListener() {
        var uuid: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            fun field(name: String) = msg[name]?.jsonPrimitive?.content
            synchronized(this@Relay) {
                when (field("type")) {
                    "register" -> field("device_uuid")?.let { uuid = it; sockets[it] = webSocket }
                    "pairing_code" -> uuid?.let { me -> field("code")?.let { codes[it] = me } }
                    "pair_request" -> {
                        val desktop = codes[field("pairing_code")]?.let { sockets[it] }
                        if (uuid == null || desktop == null) {
                            webSocket.send("""{"type":"error","message":"No desktop is showing that pairing code."}""")
                        } else {
                            desktop.send(buildJsonObject {
                                put("type", "pair_request"); put("from_uuid", uuid)
                                put("pairing_code", field("pairing_code")); put("requester_name", field("requester_name"))
                            }.toString())
                        }
                    }
                    "pair_response" -> {
                        val me = uuid ?: return
                        val phone = field("target_uuid")?.let { sockets[it] } ?: return
                        val token = field("shared_token")
                        if (msg["approved"]?.jsonPrimitive?.booleanOrNull == true && token != null) {
                            tokens[setOf(me, field("target_uuid")!!)] = token
                            phone.send(buildJsonObject {
                                put("type", "pair_approved"); put("peer_uuid", me)
                                put("peer_name", field("peer_name")); put("shared_token", token)
                            }.toString())
                        } else {
                            phone.send("""{"type":"pair_declined"}""")
                        }
                    }
                    "signal" -> {
                        val me = uuid ?: return
                        val target = field("target_uuid") ?: return
                        if (tokens[setOf(me, target)] != field("token")) return
                        sockets[target]?.send(JsonObject(mapOf(
                            "type" to JsonPrimitive("signal"), "from_uuid" to JsonPrimitive(me),
                            "token" to JsonPrimitive(field("token")), "payload" to (msg["payload"] ?: return),
                        )).toString())
                    }
                    "get_turn_credentials" -> webSocket.send(
                        """{"type":"turn_credentials","urls":["turn:127.0.0.1:3478"],"username":"stand-in","credential":"${UUID.randomUUID()}"}""",
                    )
                    "ping" -> webSocket.send("""{"type":"pong"}""")
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket): Unit = synchronized(this@Relay) {
            uuid?.let { if (sockets[it] === webSocket) sockets.remove(it) }; Unit
        }
    }
}
