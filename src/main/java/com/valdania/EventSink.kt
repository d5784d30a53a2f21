package com.valdania

/** Receives the joystick's stop reasons from JoystickEngineBridge. */
interface EventSink {
  fun onStopReason(reason: JoystickStopReason)
}
