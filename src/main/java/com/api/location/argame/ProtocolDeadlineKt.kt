@file:JvmName("ProtocolDeadlineKt")

package com.api.location.argame

import java.net.Socket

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
