/*
 * Names the ways movement runs along waypoints; fromLabel maps a label back and throws on any
 * label that is not an exact match.
 */
package com.valdania

/** Movement direction along the waypoints. */
enum class MovementDirection(val label: String) {
    ONE_WAY("one-way"),
    ROUND_TRIP("round-trip");

    companion object {
        fun fromLabel(value: String): MovementDirection =
            entries.find { it.label == value }
                ?: throw IllegalArgumentException("Unsupported movement direction: $value.")
    }
}
