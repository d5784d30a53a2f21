/*
 * Lists speed display units; conversionFactor multiplies a m/s value, so 10 m/s shows as 36.0
 * km/h.
 */
package com.valdania

/** Speed units selectable in settings. */
enum class SpeedUnit(val label: String, val conversionFactor: Double) {
    KILOMETRES_PER_HOUR("km/h", 3.6),
    MILES_PER_HOUR("mph", 2.236936292054402),
    METRES_PER_SECOND("m/s", 1.0);

    companion object {
        /**
         * An unknown or null label gives null instead of throwing.
         */
        fun fromLabel(label: String?): SpeedUnit? =
            entries.firstOrNull { it.label == label }
    }
}
