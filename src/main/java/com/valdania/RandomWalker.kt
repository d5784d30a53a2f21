package com.valdania

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * Random walk that stays within about [RANDOM_WALK_RADIUS_METRES] of [center].
 */
internal class RandomWalker(
    val center: MovementCoordinate,
    private val random: Random = Random,
) {
    /** The most recently generated geographic position. */
    var current: MovementCoordinate = center
        private set

    /**
     * nextInt's upper bound is exclusive, giving 3 to 5 steps.
     */
    private var stepsLeft: Int = randomStepCount()
    private var eastOffset = 0.0
    private var northOffset = 0.0

    /** Returns a random interval between 5 and 12. */
    fun nextInterval(): Double = random.nextDouble(5.0, 12.0)

    /**
     * Advances the walk by a 0.5-3 m step and returns the new position.
     * Every 3-5 steps the walk heads back towards [center].
     */
    fun next(): MovementCoordinate {
        val step = random.nextDouble(0.5, 3.0)
        // The counter is decremented before the check. Reaching 0 forces a step towards the centre
        // and starts a new count.
        if (--stepsLeft <= 0) {
            stepsLeft = randomStepCount()
            stepTowardsCenter(step)
        } else {
            stepWithinBounds(step)
        }
        current = toCoordinate()
        return current
    }

    private fun randomStepCount(): Int = random.nextInt(3, 6)

    /**
     * Takes one step of [step] metres in a randomly chosen direction, rejecting
     * moves that would leave the radius around [center].
     */
    private fun stepWithinBounds(step: Double) {
        // After 8 rejected random directions, the walk steps towards the centre instead.
        repeat(RANDOM_WALK_ATTEMPTS) {
            val angle = random.nextDouble(0.0, 2.0 * PI)
            val newEast = eastOffset + cos(angle) * step
            val newNorth = northOffset + sin(angle) * step
            if (hypot(newEast, newNorth) <= RANDOM_WALK_RADIUS_METRES) {
                eastOffset = newEast
                northOffset = newNorth
                return
            }
        }

        // Fallback: step back towards the centre so the walk can never escape.
        stepTowardsCenter(step)
    }

    private fun stepTowardsCenter(step: Double) {
        // At the exact centre there is no direction back, so a random angle is used.
        val angle = if (hypot(eastOffset, northOffset) == 0.0) {
            random.nextDouble(0.0, 2.0 * PI)
        } else {
            // This angle points from the current offset back to the centre. With a step longer
            // than the offset, the walk passes beyond the centre.
            atan2(-northOffset, -eastOffset)
        }
        eastOffset += cos(angle) * step
        northOffset += sin(angle) * step
    }

    private fun toCoordinate(): MovementCoordinate {
        val metresPerDegreeLatitude = 111_195.080_233_532_92
        // The 0.01 floor keeps the divisor above zero near the poles.
        val metresPerDegreeLongitude = metresPerDegreeLatitude *
            cos(Math.toRadians(center.latitude)).coerceAtLeast(0.01)
        return MovementCoordinate(
            longitude = normalizeLongitude(
                center.longitude + eastOffset / metresPerDegreeLongitude,
            ),
            latitude = (center.latitude + northOffset / metresPerDegreeLatitude)
                .coerceIn(-90.0, 90.0),
        )
    }

    /**
     * A single wrap suffices because the offsets stay within metres of the centre.
     */
    private fun normalizeLongitude(value: Double): Double = when {
        value > 180.0 -> value - 360.0
        value < -180.0 -> value + 360.0
        else -> value
    }

    companion object {
        private const val RANDOM_WALK_ATTEMPTS = 8
        private const val RANDOM_WALK_RADIUS_METRES = 5.0
    }
}
