package com.api.location

/**
 * One location in degrees (WGS 84).
 */
data class LocationData(
    val latitude: Double,
    val longitude: Double,
)
