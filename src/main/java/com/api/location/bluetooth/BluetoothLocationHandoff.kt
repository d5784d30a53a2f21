/*
 * Immutable holder of a handoff version and counters, defaulting to -1 or null.
 */
package com.api.location.bluetooth

data class BluetoothLocationHandoff(
    val protocolVersion: Int = -1,
    val nextTxSequence: Int? = null,
    val legacyDecounter: Int? = null
)
