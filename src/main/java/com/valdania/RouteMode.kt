/*
 * Each constant carries the lowercase label that is published as the snapshot's activeWriter.
 */
package com.valdania

/** Which writer currently owns the location; label is the snapshot's activeWriter. */
enum class RouteMode(val label: String) {
    PATH("path"),
    JUMP("jump"),
    EXTERNAL("external"),
    JOYSTICK("joystick"),
    FLUCTUATION("fluctuation"),
    NONE("none"),
}
