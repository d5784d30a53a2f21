/*
 * Holds outgoing payload bytes with the nanosecond time to send them.
 */
package com.api.location.bluetooth

internal data class ScheduledBluetoothPayload(
        val bytes: ByteArray,
        val sendAtNanos: Long
)
