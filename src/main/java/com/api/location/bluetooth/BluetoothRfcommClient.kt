/*
 * Opens an RFCOMM byte stream to a Bluetooth device. connect tries three socket factories in turn
 * and, on the first success, starts a daemon reader thread that queues each received chunk or the
 * first failure. readAvailable drains that queue without blocking, and write sends under a lock.
 * close tears everything down and runs at the start of connect, so an instance holds at most one
 * socket.
 */
package com.api.location.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.Closeable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

class BluetoothRfcommClient(
    private val adapter: BluetoothAdapter
) : Closeable {
    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var readerThread: Thread? = null
    private val writeLock = Any()
    private val readEvents = LinkedBlockingQueue<ReadEvent>()
    /**
     * Set by close so the reader loop stops and the error from its closed socket is not queued as
     * a failure.
     */
    @Volatile private var closing = false

    @Volatile
    var device: BluetoothDevice? = null
        private set

    fun connect(target: BluetoothDevice) {
        // Drops any previous socket and reader before trying a new one.
        close()
        adapter.cancelDiscovery()

        // Try channel 1 directly first, then the secure and insecure SPP sockets.
        var lastError: Throwable? = null
        listOf<() -> BluetoothSocket>(
            { createChannelOneSocket(target) },
            { target.createRfcommSocketToServiceRecord(SPP_UUID) },
            { target.createInsecureRfcommSocketToServiceRecord(SPP_UUID) }
        ).forEach { factory ->
            try {
                // If a factory throws, the outer catch records it and the next factory is tried.
                // If a socket fails to connect, it is closed first.
                val nextSocket = factory()
                try {
                    nextSocket.connect()
                    socket = nextSocket
                    device = target
                    startReader(nextSocket)
                    return
                } catch (failure: Throwable) {
                    runCatching { nextSocket.close() }
                    lastError = failure
                }
            } catch (failure: Throwable) {
                lastError = failure
            }
        }

        // Reached only when all three attempts failed; the last error becomes the cause.
        throw IOException("Unable to open the iOS RFCOMM channel", lastError)
    }

    val isConnected: Boolean
        get() = socket?.isConnected == true

    fun readAvailable(): ByteArray? {
        if (socket == null) throw IOException("Bluetooth device is not connected")
        // poll returns null at once when nothing has arrived. A queued failure is removed when
        // thrown, so it surfaces only once.
        return when (val event = readEvents.poll()) {
            null -> null
            is ReadEvent.Data -> event.bytes
            is ReadEvent.Failure -> throw IOException("Bluetooth receive failed", event.error)
        }
    }

    fun write(bytes: ByteArray) {
        val currentSocket = socket ?: throw IOException("Bluetooth device is not connected")
        synchronized(writeLock) {
            currentSocket.outputStream.write(bytes)
            currentSocket.outputStream.flush()
        }
    }

    override fun close() {
        closing = true
        val currentSocket = socket
        socket = null
        device = null
        runCatching { currentSocket?.close() }

        val thread = readerThread
        readerThread = null
        // Skips the join when close runs on the reader thread itself, which would otherwise wait a
        // full second on itself.
        if (thread != null && thread != Thread.currentThread()) {
            runCatching { thread.join(1000) }
        }
        // Cleared after the join so events queued while the reader was stopping are discarded.
        readEvents.clear()
    }

    // Uses the hidden createRfcommSocket(int) API to open RFCOMM channel 1 without an SDP lookup.
    private fun createChannelOneSocket(device: BluetoothDevice): BluetoothSocket =
        device.javaClass
            .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(device, RFCOMM_CHANNEL) as BluetoothSocket

    private fun startReader(nextSocket: BluetoothSocket) {
        // Resets the flag that close left set, and drops leftovers before the new reader starts.
        closing = false
        readEvents.clear()
        readerThread = Thread({
            try {
                val input = nextSocket.inputStream
                val buffer = ByteArray(16 * 1024)
                while (!closing) {
                    val count = input.read(buffer)
                    if (count < 0) throw IOException("Bluetooth connection was closed")
                    // copyOf detaches the chunk from the reused buffer and trims it, so a 20-byte
                    // read yields a 20-byte array.
                    if (count > 0) readEvents.offer(ReadEvent.Data(buffer.copyOf(count)))
                }
            } catch (failure: Throwable) {
                if (!closing) readEvents.offer(ReadEvent.Failure(failure))
            }
        }, "BluetoothRfcommReader").apply {
            isDaemon = true
            start()
        }
    }

    private sealed interface ReadEvent {
        data class Data(val bytes: ByteArray) : ReadEvent
        data class Failure(val error: Throwable) : ReadEvent
    }

    companion object {
        private const val RFCOMM_CHANNEL = 1
        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
