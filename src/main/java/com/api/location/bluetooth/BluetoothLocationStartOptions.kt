/*
 * Immutable value grouping the token, device name, send interval, session timeout, server URL and
 * starting coordinate.
 */
package com.api.location.bluetooth

data class BluetoothLocationStartOptions(
    val token: String,
    val selectedDeviceName: String,
    val locationSendIntervalMs: Long,
    val sessionTimeoutMs: Long,
    val serverUrl: String,
    val initialCoordinate: BluetoothCoordinate
)
