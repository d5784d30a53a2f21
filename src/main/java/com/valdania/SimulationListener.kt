/*
 * Callbacks from the joystick window; speed changes carry metres per second and whether the user
 * made the change.
 */
package com.valdania

/** What the joystick window reports to the engine bridge. */
interface SimulationListener {
    fun onModeChanged(state: JoystickState)

    fun onSpeedChanged(metresPerSecond: Double, fromUser: Boolean)

    fun onCloseRequested()

    fun onPermissionLost()
}
