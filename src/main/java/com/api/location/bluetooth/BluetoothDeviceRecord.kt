/*
 * Immutable record of one Bluetooth device's identity, bonding, signal and type flags.
 */
package com.api.location.bluetooth

data class BluetoothDeviceRecord(
    val name: String,
    val address: String,
    val bonded: Boolean,
    val rssi: Int?,
    val type: String,
    val likelyIos: Boolean
)
