package com.valdania

/** Immutable snapshot of the joystick movement state. */
data class JoystickSnapshot(
    val isMoving: Boolean,
    val isAutoForward: Boolean,
    val speedMetresPerSecond: Double,
    val actualSpeedMetresPerSecond: Double,
    val errorMessage: String?,
    val errorSdkCode: Int?,
)
