package com.api.location.bluetooth

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * A thin OkHttp WebSocket wrapper for binary frames.
 */
class BinaryWebSocket(private val url: String) : Closeable {
    /**
     * A read timeout of 0 disables OkHttp's read timeout, so an idle connection stays up;
     * receive() applies its own wait.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var opened = false
    /**
     * Listener callbacks run on OkHttp threads. This queue hands messages, failures and the close
     * to receive() in arrival order.
     */
    private val events = LinkedBlockingQueue<SocketEvent>()
    private var openLatch = CountDownLatch(1)
    private val openError = AtomicReference<Throwable?>(null)

    fun connect(timeoutMilliseconds: Long = 20_000) {
        if (socket != null) return
        // A retry after a failed attempt waits on a fresh latch, without the old error or events.
        openLatch = CountDownLatch(1)
        openError.set(null)
        events.clear()

        val request = Request.Builder().url(url).build()
        socket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true
                    openLatch.countDown()
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    events.offer(SocketEvent.Message(bytes.toByteArray()))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Only the first failure is kept as the connection error.
                    openError.compareAndSet(null, t)
                    events.offer(SocketEvent.Failure(t))
                    // The latch is also released on failure, so connect() wakes up and reads
                    // openError.
                    openLatch.countDown()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    opened = false
                    events.offer(SocketEvent.Closed)
                }
            }
        )
        // On timeout the half-open socket and the client are torn down before throwing.
        if (!openLatch.await(timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
            close()
            throw IOException("WebSocket connection timed out")
        }
        // A failed or closed attempt leaves no socket behind, so the caller can connect again.
        openError.get()?.let { error ->
            socket = null
            throw IOException("WebSocket connection failed", error)
        }
        // opened can already be false here if onClosed ran before this check.
        if (!opened) {
            socket = null
            throw IOException("WebSocket connection was closed")
        }
    }

    fun send(bytes: ByteArray) {
        val webSocket = socket ?: throw IOException("WebSocket is not connected")
        // OkHttp returns false when the socket is closing or its outgoing queue is full.
        if (!webSocket.send(ByteString.of(*bytes))) {
            throw IOException("WebSocket send failed")
        }
    }

    fun receive(timeoutMilliseconds: Long): ByteArray? =
        when (val event = events.poll(timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
            null -> null
            is SocketEvent.Message -> event.bytes
            is SocketEvent.Failure -> throw IOException("WebSocket receive failed", event.error)
            SocketEvent.Closed -> throw IOException("WebSocket connection was closed")
        }

    override fun close() {
        opened = false
        // Close the active web socket to stop the connection, then the underlying resources.
        socket?.close(1000, "client closed")
        // Cancel is a hard abort of the connection.
        socket?.cancel()
        socket = null
        // The client belongs to this instance, so its dispatcher threads and pooled connections
        // are released too.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    private sealed interface SocketEvent {
        data class Message(val bytes: ByteArray) : SocketEvent
        data class Failure(val error: Throwable) : SocketEvent
        data object Closed : SocketEvent
    }
}
