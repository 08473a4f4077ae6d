// Stand-in for org.webrtc's PeerConnection: no ICE, no DTLS. The answerer listens on a loopback TCP
// port that its answer's SDP names ("a=x-loopback:host:port"); the offerer connects to it once the
// answer is set, and that socket carries the one data channel.
package org.webrtc

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class PeerConnection internal constructor(private val observer: Observer) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /** Kept as given: the stand-in reaches its peer by the answer's address, not through ICE. */
    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String,
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(uri: String) = Builder(listOf(uri))
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    /** The callbacks this stand-in makes; the app's observer implements the real interface's too. */
    interface Observer {
        fun onConnectionChange(newState: PeerConnectionState)
        fun onDataChannel(dataChannel: DataChannel)
    }

    private var channel: DataChannel? = null
    private var server: ServerSocket? = null
    @Volatile private var closed = false

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label).also { channel = it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        // Constraints are ignored, and onCreateSuccess is called at once on the caller's thread;
        // WebRTC creates the offer asynchronously and reports it from its own thread.
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(null)))
    }

    /** Opens the loopback port; the offerer's connection becomes the data channel. */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).also { server = it }
        thread(isDaemon = true, name = "stand-in-webrtc-accept") {
            val socket = runCatching { listener.accept() }.getOrNull() ?: return@thread
            listener.close()
            val dc = DataChannel("library")
            channel = dc
            this.observer.onConnectionChange(PeerConnectionState.CONNECTED)
            this.observer.onDataChannel(dc)
            dc.attach(socket)
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("${listener.inetAddress.hostAddress}:${listener.localPort}")))
    }

    /**
     * Reports success without applying the description; WebRTC applies it and reports any failure
     * through onSetFailure.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = observer.onSetSuccess()

    /** On the offerer, an answer's address is dialled; a missing or dead one fails the connection. */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetSuccess()
        if (sdp.type != SessionDescription.Type.ANSWER) return
        val address = sdp.description.lines().firstOrNull { it.startsWith("a=x-loopback:") }?.substringAfter("a=x-loopback:")?.trim()
        thread(isDaemon = true, name = "stand-in-webrtc-connect") {
            val socket = address?.let {
                runCatching { Socket(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }.getOrNull()
            }
            if (socket == null || closed) {
                socket?.close()
                this.observer.onConnectionChange(PeerConnectionState.FAILED)
                return@thread
            }
            this.observer.onConnectionChange(PeerConnectionState.CONNECTED)
            channel?.attach(socket)
        }
    }

    fun close() {
        closed = true
        server?.close()
        channel?.close()
    }

    private fun sdp(address: String?) = buildString {
        append("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=stand-in\r\nt=0 0\r\nm=application 9 stand-in webrtc-datachannel\r\n")
        if (address != null) append("a=x-loopback:$address\r\n")
    }
}
