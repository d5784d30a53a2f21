package com.valdania

/** Why the joystick stopped; JS receives [label] as the "ended" event's reason. */
enum class JoystickStopReason(val label: String) {
    CLOSED("closed"),
    TASK_REMOVED("task-removed"),
    OVERLAY_PERMISSION_LOST("overlay-permission-lost"),
}
