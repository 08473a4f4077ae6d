// Stand-in for org.webrtc's PeerConnectionFactory (io.getstream:stream-webrtc-android), whose native
// library loads only on Android devices. Tests and the start run with stubs/ ahead of the real classes.
package org.webrtc

import android.content.Context

/**
 * Hands out plain objects; initialize does nothing here, while org.webrtc's loads its native
 * library.
 */
class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(iceServers: List<*>, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) = Unit
        @JvmStatic fun builder() = Builder()
    }
}
