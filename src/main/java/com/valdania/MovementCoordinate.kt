package com.valdania

/** A point given as longitude and latitude in degrees, in that order. */
data class MovementCoordinate(
    val longitude: Double,
    val latitude: Double,
)
