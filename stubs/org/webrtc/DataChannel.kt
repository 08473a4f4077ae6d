// Stand-in for org.webrtc's DataChannel, carried over a loopback TCP socket. Each message goes as
// one frame: a byte (1 binary, 0 text), a 4-byte length, the bytes; so messages arrive whole and in
// order.
package org.webrtc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class DataChannel internal constructor(private val label: String) {
    class Init

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null
    private var socket: Socket? = null
    private var output: DataOutputStream? = null

    fun label() = label
    fun state() = state

    fun registerObserver(observer: Observer) { this.observer = observer }
    fun unregisterObserver() { observer = null }

    fun send(buffer: Buffer): Boolean {
        val out = output ?: return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) }
        return try {
            synchronized(out) {
                out.writeByte(if (buffer.binary) 1 else 0)
                out.writeInt(bytes.size)
                out.write(bytes)
                out.flush()
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    fun close() {
        runCatching { socket?.close() }
        // In this stub close goes straight to CLOSED, and onBufferedAmountChange is never called;
        // in WebRTC a closing channel passes through CLOSING first, and buffered-amount changes
        // are reported.
        if (state != State.CLOSED) setState(State.CLOSED)
    }

    internal fun attach(socket: Socket) {
        this.socket = socket
        output = DataOutputStream(socket.getOutputStream().buffered())
        setState(State.OPEN)
        thread(isDaemon = true, name = "stand-in-datachannel-$label") {
            val input = DataInputStream(socket.getInputStream().buffered())
            try {
                while (true) {
                    val binary = input.readByte().toInt() == 1
                    val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
                    observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), binary))
                }
            } catch (e: IOException) {
                close()
            }
        }
    }

    private fun setState(newState: State) {
        state = newState
        observer?.onStateChange()
    }
}
