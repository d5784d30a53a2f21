/*
 * Chooses one of the two places where the joystick window is attached.
 */
package com.valdania

/** Where the joystick window is shown: over the app's own activity, or over other apps. */
enum class OverlayMode {
  IN_APP,
  OVERLAY,
}
