package com.valdania

/** What the joystick's stick is doing: at rest, steered by a finger, or moving on by itself. */
enum class ControlMode {
  IDLE,
  MANUAL,
  AUTO_FORWARD,
}
