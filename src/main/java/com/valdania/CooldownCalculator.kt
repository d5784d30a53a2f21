package com.valdania

import kotlin.math.roundToInt

/** The wait after a jump before the next one, by the distance jumped. */
internal object CooldownCalculator {
    /** Each row is the largest distance in kilometres and its wait in minutes. */
    private val TABLE =
        listOf(
            2.0 to 1,
            4.0 to 2,
            10.0 to 8,
            12.0 to 9,
            15.0 to 11,
            20.0 to 13,
            25.0 to 15,
            30.0 to 18,
            40.0 to 22,
            45.0 to 23,
            60.0 to 25,
            80.0 to 27,
            100.0 to 30,
            125.0 to 33,
            150.0 to 36,
            180.0 to 39,
            200.0 to 42,
            250.0 to 45,
            300.0 to 50,
            350.0 to 54,
            400.0 to 57,
            500.0 to 63,
            600.0 to 69,
            700.0 to 76,
            800.0 to 80,
            1000.0 to 89,
            1250.0 to 100,
        )
    private const val LONGEST_MINUTES = 120

    /**
     * randomFraction in [0, 1) adds up to a tenth of the wait, so waits are not exact multiples of
     * a minute. No distance needs no wait.
     */
    fun cooldownSeconds(distanceKilometres: Double, randomFraction: Double): Int {
        if (!(distanceKilometres > 0.0)) return 0
        val minutes =
            TABLE.firstOrNull { distanceKilometres <= it.first }?.second ?: LONGEST_MINUTES
        val seconds = minutes * 60
        return seconds + (seconds * 0.1 * randomFraction).roundToInt()
    }
}
