/*
 * Holds one jump run: a fixed visiting order, built once from the points, plus the progress made
 * through it. Callers move only by passing a chosen position to advance, which also counts the
 * jump and restarts the cooldown. hasNext and hasPrevious bound that position. isDue allows an
 * automatic jump only while the state is active, auto-jump is on and the monotonic due time has
 * passed. complete and stop change the state only while it is active, but fail always overwrites
 * it.
 */
package com.valdania

/**
 * An ordered run of jump points. order lists the point index of every step: ONE_WAY walks the
 * points from first to last on each loop, ROUND_TRIP walks out and back without repeating the
 * turning points. position indexes order, and -1 means nothing has been written yet.
 */
internal class JumpSequence(
    val points: List<MovementCoordinate>,
    val direction: MovementDirection,
    val loopCount: Int,
    autoJumpEnabled: Boolean,
    startsAtFirstPoint: Boolean,
    val sessionId: Int,
) {
    val order: List<Int>
    /**
     * Starting at -1 makes currentPoint null and hasPrevious false until the first advance;
     * starting at 0 treats the first step as already taken.
     */
    var position: Int = if (startsAtFirstPoint) -1 else 0
        private set
    var state: MovementStatus = MovementStatus.RUNNING
        private set
    var isAutoJumpEnabled: Boolean = autoJumpEnabled
        private set
    var message: String? = null
        private set
    var errorCode: Int? = null
        private set
    var jumpCount: Int = 0
        private set
    var cooldownSeconds: Int = 0
        private set
    /** Wall-clock time of the last jump; the cooldown runs from there. */
    var lastJumpAtMillis: Long? = null
        private set
    /** Monotonic time at which the next automatic jump is due. */
    private var dueAtMillis = 0L

    init {
        require(points.isNotEmpty()) { "Jump requires at least one coordinate." }
        require(loopCount in 1..999) {
            "Jump loop count must be within 1..999, received $loopCount."
        }
        order =
            buildList {
                for (loop in 0 until loopCount) {
                    // Later round-trip loops start at index 1 because the previous return leg
                    // already ended on point 0. For example, three points, ROUND_TRIP and
                    // loopCount 2 give 0,1,2,1,0 and then 1,2,1,0.
                    val start = if (loop == 0 || direction == MovementDirection.ONE_WAY) 0 else 1
                    for (index in start until points.size) add(index)
                    if (direction == MovementDirection.ROUND_TRIP) {
                        // With a single point this range is empty and later loops start at 1, so
                        // ROUND_TRIP yields just [0] whatever loopCount is.
                        for (index in points.size - 2 downTo 0) add(index)
                    }
                }
            }
    }

    val currentPoint: MovementCoordinate?
        get() = order.getOrNull(position)?.let(points::get)

    fun getPointAt(position: Int): MovementCoordinate {
        require(position in order.indices) { "There is no jump point at position $position." }
        return points[order[position]]
    }

    fun hasNext(): Boolean = position < order.lastIndex

    fun hasPrevious(): Boolean = position > 0

    fun advance(
        position: Int,
        cooldownSeconds: Int,
        monotonicNowMillis: Long,
        wallNowMillis: Long,
    ) {
        // The position is taken as given, so callers keep it within order.indices.
        this.position = position
        this.cooldownSeconds = cooldownSeconds
        jumpCount++
        dueAtMillis = monotonicNowMillis + cooldownSeconds * 1000L
        lastJumpAtMillis = wallNowMillis
    }

    /** The cooldown runs from the last jump, whenever auto-jump is turned on or off. */
    fun setAutoJumpEnabled(enabled: Boolean, @Suppress("UNUSED_PARAMETER") monotonicNowMillis: Long) {
        // dueAtMillis keeps the value advance gave it, so turning auto-jump on after the cooldown
        // has passed makes isDue true at once.
        isAutoJumpEnabled = enabled
    }

    fun isDue(monotonicNowMillis: Long): Boolean =
        state.isActive && isAutoJumpEnabled && monotonicNowMillis >= dueAtMillis

    fun complete() {
        if (state.isActive) state = MovementStatus.COMPLETED
    }

    fun stop() {
        if (state.isActive) state = MovementStatus.STOPPED
    }

    fun fail(message: String, code: Int?) {
        state = MovementStatus.ERROR
        this.message = message
        errorCode = code
    }
}
