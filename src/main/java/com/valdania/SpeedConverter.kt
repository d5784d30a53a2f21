package com.valdania

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object SpeedConverter {
    private const val MIN_SPEED = 0.1
    private const val MAX_SPEED = 30.0
    private const val STEP = 0.1

    /** Clamps [speed] (in m/s) to [0.1, 30], rounded to the 0.1 grid; non-finite speeds give 1.0. */
    fun clampSpeed(speed: Double): Double {
        // NaN and infinities fall back to 1.0 m/s rather than propagating.
        if (!speed.isFinite()) return 1.0
        // Example: 0.74 / 0.1 rounds to 7, giving 0.7. A snapped 0.0 is then raised to 0.1.
        val snapped = (speed / STEP).roundToInt() * STEP
        val clamped = min(MAX_SPEED, max(MIN_SPEED, snapped))
        // 0.1 多位元定点数化，去除浮點運算殘差（例：0.7+0.1=0.7999…）
        return Math.round(clamped * 10.0) / 10.0
    }

    /** Converts a slider value in [0, 1] to clamped m/s. */
    fun sliderToSpeed(sliderValue: Float): Double =
        clampSpeed(sliderValue.coerceIn(0.0f, 1.0f) * (MAX_SPEED - MIN_SPEED) + MIN_SPEED)

    /** Converts m/s to a slider value in [0, 1]. */
    fun speedToSlider(speed: Double): Float =
        (((clampSpeed(speed) - MIN_SPEED) / (MAX_SPEED - MIN_SPEED)).toFloat())

    /** Formats m/s converted to [unit], one decimal place. */
    fun formatSpeed(metresPerSecond: Double, unit: SpeedUnit): String {
        // BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value. For
        // example, 10 m/s in km/h gives "36.0 km/h".
        val displayed = BigDecimal(metresPerSecond * unit.conversionFactor)
            .setScale(1, RoundingMode.HALF_UP)
        return "${displayed.toPlainString()} ${unit.label}"
    }

    fun travelModeFor(speed: Double): TravelMode = when {
        // The bounds are inclusive: 9.0 is walking and 18.0 is cycling.
        speed <= 9.0 -> TravelMode.WALKING
        speed <= 18.0 -> TravelMode.CYCLING
        else -> TravelMode.DRIVING
    }
}
