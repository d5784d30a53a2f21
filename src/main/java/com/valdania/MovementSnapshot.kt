/*
 * Immutable record of one movement state. It holds status, direction and loop counters, the set
 * speed and the actual speed, distances and progress, and the current and route coordinates. It
 * also carries error details, fluctuation settings, and optional jump, game and joystick
 * sub-states.
 */
package com.valdania

data class MovementSnapshot(
    val sequence: Long,
    val status: String,
    val activeWriter: String,
    val direction: String?,
    val loopCount: Int,
    val loopIndex: Int,
    val speedMetresPerSecond: Double,
    val actualSpeedMetresPerSecond: Double,
    val loopDistanceMetres: Double,
    val totalDistanceMetres: Double,
    val travelledDistanceMetres: Double,
    val progress: Double,
    val coordinate: MovementCoordinate?,
    val routeCoordinates: List<MovementCoordinate>,
    val errorMessage: String?,
    val errorSdkCode: Int?,
    val realisticSpeedEnabled: Boolean,
    val locationFluctuationEnabled: Boolean,
    val fluctuationCenter: MovementCoordinate?,
    val fluctuationErrorMessage: String?,
    val fluctuationErrorSdkCode: Int?,
    val jump: JumpSnapshot?,
    val game: GameModeState?,
    val joystick: JoystickSnapshot?,
) {
  /**
   * The empty companion object gives other code a target for extension functions declared on the
   * type.
   */
  companion object
}
