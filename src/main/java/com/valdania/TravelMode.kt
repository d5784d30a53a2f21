/*
 * Three icon kinds; SpeedConverter.travelModeFor maps a speed to one of them.
 */
package com.valdania

/** The travel icon shown beside the speed slider, picked by SpeedConverter.travelModeFor. */
enum class TravelMode {
    WALKING,
    CYCLING,
    DRIVING,
}
