/*
 * Lists the five states the movement notification can show.
 */
package com.valdania

/** What the movement service's notification describes. */
enum class MovementState {
    MOVING,
    PAUSED,
    JUMPING,
    FLUCTUATING,
    JOYSTICK,
}
