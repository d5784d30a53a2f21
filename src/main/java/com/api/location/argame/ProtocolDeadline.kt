package com.api.location.argame

import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class ProtocolDeadline(timeoutMilliseconds: Long) {
    /**
     * Fixed at construction on the monotonic clock, so changes to wall-clock time never move it.
     */
    private val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMilliseconds)
    private var activeSocket: Socket? = null
    private var cancelled = false

    @Synchronized
    fun remainingMs(): Long {
        if (cancelled) throw CancellationException("Game protocol operation cancelled")
        return remainingMsOrZero().takeIf { it > 0 }
            ?: throw SocketTimeoutException("Game protocol deadline reached")
    }

    fun remainingMsOrZero(): Long {
        val remaining = deadline - System.nanoTime()
        if (remaining <= 0) return 0
        // Rounds a sub-millisecond remainder up: 400 µs left reads as 1, not 0, so a live deadline
        // never reads as zero.
        return TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1)
    }

    @Synchronized
    fun attach(socket: Socket) {
        // Throws if already cancelled or expired, so a socket is never attached after cancel().
        remainingMs()
        activeSocket = socket
    }

    @Synchronized
    fun detach() {
        activeSocket = null
    }

    @Synchronized
    fun cancel() {
        cancelled = true
        // Closing the attached socket unblocks a read waiting on it. Close errors are ignored.
        activeSocket?.let { socket -> runCatching { socket.close() } }
    }
}

/**
 * Caps the default by the time left: a default of 5000 with 1200 ms left gives 1200. With no
 * deadline the default is used.
 */
fun ProtocolDeadline?.timeout(defaultMilliseconds: Int): Int =
    this?.let { minOf(defaultMilliseconds.toLong(), remainingMs()).toInt() }
        ?: defaultMilliseconds

/**
 * The socket stays attached only while operation runs, so cancel() closes it only during that
 * call.
 */
inline fun <T> ProtocolDeadline?.withSocket(socket: Socket, operation: () -> T): T {
    if (this == null) return operation()
    attach(socket)
    return try { operation() } finally { detach() }
}
