/*
 * Immutable snapshot of adapter, scanning, connection, accessory and location-sending state, plus
 * a readable status message.
 */
package com.api.location.bluetooth

data class BluetoothLocationStatus(
    val adapterEnabled: Boolean,
    val scanning: Boolean,
    val connectionState: String,
    val connectedDevice: BluetoothDeviceRecord?,
    val locationRunning: Boolean,
    val accessoryName: String?,
    val statusMessage: String
)
