package com.valdania

import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Tracks a position moved along a joystick heading at an optionally jittered speed. */
class RouteWalker(
    start: MovementCoordinate,
    initialSpeed: Double,
    jitter: Boolean,
    private val random: Random = Random,
) {
    /**
     * Coordinates are built as (longitude, latitude).
     */
    var position: MovementCoordinate = start
    /**
     * The setter clamps every assignment, so a speed of 45 is stored as 30.0.
     */
    var baseSpeed: Double = SpeedConverter.clampSpeed(initialSpeed)
        set(value) {
            field = SpeedConverter.clampSpeed(value)
        }
    var headingOffset: Double = 0.0
    var headingRelative: Boolean = true
    private var headingDegrees: Double? = null
    private var autoForward: Boolean = false
    var errorMessage: String? = null
        private set
    var errorSdkCode: Int? = null
        private set
    var jitterEnabled: Boolean = jitter
        set(value) {
            // Setting the same value is a no-op, so it does not reroll the factor. Turning jitter
            // off restores an exact 1.0.
            if (field == value) return
            field = value
            if (value) rerollSpeedFactor() else speedFactor = 1.0
        }
    private var distanceTravelled: Double = 0.0
    private var speedFactor: Double = 1.0
    private var jitterRemaining: Double = 0.0

    init {
        if (jitterEnabled) rerollSpeedFactor()
    }

    private fun rerollSpeedFactor() {
        // The factor is in [0.8, 1.2). Each reroll holds it for 2 seconds of advance time.
        speedFactor = random.nextDouble(0.8, 1.2)
        jitterRemaining = 2.0
    }

    fun advance(coordinate: MovementCoordinate, elapsedSeconds: Double) {
        // The distance accumulates even when jitter is off; only the countdown depends on jitter.
        distanceTravelled += MovementPath.haversineDistance(position, coordinate)
        position = coordinate
        if (jitterEnabled) {
            jitterRemaining -= elapsedSeconds
            if (jitterRemaining <= 0.0) rerollSpeedFactor()
        }
    }

    /**
     * The jitter factor can push speed past the limits, for example 30 × 1.15 = 34.5, which is
     * capped back to 30.
     */
    val currentSpeed: Double
        get() = (baseSpeed * speedFactor).coerceIn(0.1, 30.0)

    /** True while joystick locomotion auto-forwards along a heading. */
    val isAutoForward: Boolean
        get() = autoForward

    /** True while a heading is set. */
    val hasHeading: Boolean
        get() = headingDegrees != null

    /** Heading in [0, 360), with the offset applied while the heading is relative. */
    fun heading(): Double? {
        val current = headingDegrees ?: return null
        // Kotlin's % keeps the sign of the dividend, hence the +360 and second %. Examples: 350 +
        // 20 gives 10, and -30 gives 330.
        return ((if (headingRelative) current + headingOffset else current) % 360.0 + 360.0) % 360.0
    }

    /** One continuous constant-bearing step; returns null when it has no heading. */
    fun joystickStep(elapsedSeconds: Double): MovementCoordinate? {
        // With no heading this returns null before the elapsed time is validated.
        val bearing = heading() ?: return null
        // A negative or non-finite time throws IllegalArgumentException.
        require(elapsedSeconds.isFinite() && elapsedSeconds >= 0.0) {
            "Joystick elapsed time must be non-negative."
        }
        return offsetPosition(position, bearing, currentSpeed * elapsedSeconds)
    }

    /**
     * Applies the heading and mode of [state] and clears any recorded error.
     * Returns whether a heading is set.
     */
    fun applyJoystickState(state: JoystickState): Boolean {
        headingDegrees = state.bearingDegrees
        // Auto-forward is only set when a bearing exists.
        autoForward = state.mode == ControlMode.AUTO_FORWARD && state.bearingDegrees != null
        errorMessage = null
        errorSdkCode = null
        return hasHeading
    }

    /** Clears the heading and auto-forward; returns whether auto-forward was active. */
    fun clearAutoForward(): Boolean {
        val wasAutoForward = autoForward
        headingDegrees = null
        autoForward = false
        return wasAutoForward
    }

    /** Clears auto-forward and records an error; returns whether auto-forward was active. */
    fun fail(message: String, sdkCode: Int?): Boolean {
        // The previous auto-forward flag is captured before the heading is cleared.
        val wasAutoForward = clearAutoForward()
        errorMessage = message
        errorSdkCode = sdkCode
        return wasAutoForward
    }

    companion object {
        private const val EARTH_RADIUS_METRES = 6_371_008.8

        /** Moves [from] by [distanceMetres] along [bearingDegrees] on a spherical Earth. */
        fun offsetPosition(
            from: MovementCoordinate,
            bearingDegrees: Double,
            distanceMetres: Double,
        ): MovementCoordinate {
            val bearing = Math.toRadians(bearingDegrees)
            // This is a flat local approximation. One metre north adds about 8.99e-6 degrees of
            // latitude.
            val north = distanceMetres * cos(bearing)
            val east = distanceMetres * sin(bearing)
            // The ±85 clamp keeps the latitude away from the poles.
            val latitude = (
                from.latitude + Math.toDegrees(north / EARTH_RADIUS_METRES)
                ).coerceIn(-85.0, 85.0)
            // The scale uses the starting latitude, so it is meant for short steps.
            var longitude = from.longitude + Math.toDegrees(
                east / (EARTH_RADIUS_METRES * cos(Math.toRadians(from.latitude))),
            )
            // A single wrap is enough only for steps well under 360 degrees of longitude.
            if (longitude > 180.0) longitude -= 360.0
            if (longitude < -180.0) longitude += 360.0
            return MovementCoordinate(longitude, latitude)
        }
    }
}
