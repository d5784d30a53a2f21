/*
 * Pairs a control mode with an optional bearing in degrees; IDLE has no bearing.
 */
package com.valdania

data class JoystickState(
  val mode: ControlMode,
  val bearingDegrees: Double?,
) {
  override fun toString(): String =
    "JoystickStickState(mode=$mode, bearingDegrees=$bearingDegrees)"

  companion object {
    val IDLE = JoystickState(ControlMode.IDLE, null)
  }
}
