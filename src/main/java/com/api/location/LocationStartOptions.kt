/*
 * Holds the settings passed to LocationRuntime.start and on to the controller's start, with a 30 s
 * connection timeout and a 1.4 m/s joystick speed by default.
 */
package com.api.location

/**
 * Options used when starting location updates.
 */
data class LocationStartOptions(
    val targetAppVersion: String = "",
    val connectionTimeoutMs: Long = DEFAULT_CONNECTION_TIMEOUT_MS,
    val showJoystick: Boolean = true,
    val joystickSpeedMetersPerSecond: Double = DEFAULT_JOYSTICK_SPEED_METERS_PER_SECOND,
    val restartGamesOnPortConflict: Boolean = false,
) {
    companion object {
        const val DEFAULT_CONNECTION_TIMEOUT_MS = 30_000L
        const val DEFAULT_JOYSTICK_SPEED_METERS_PER_SECOND = 1.4
    }
}
