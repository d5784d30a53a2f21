package com.api.location.bluetooth

/**
 * Both fields default to 0.0, so an unset coordinate looks the same as that point.
 */
data class BluetoothCoordinate(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
