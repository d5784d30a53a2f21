/*
 * Simulates travel along a path. advance turns elapsed seconds into distance at the current speed,
 * moving segmentIndex and segmentOffset through getTotalSegments repetitions of the path, each one
 * path length long. Round trips alternate the forward path with its reverse, so odd segments run
 * backwards. Optional jitter scales speed by a random factor redrawn every 2 simulated seconds.
 * checkpoint and restoreCheckpoint save and restore position, status and jitter state, but not
 * speed or whether jitter is on.
 */
package com.valdania

import kotlin.math.min
import kotlin.random.Random

internal class RouteMovement(
  private val forwardPath: MovementPath,
  private val direction: MovementDirection,
  private val loopCount: Int,
  private var speed: Double,
  private var jitterEnabled: Boolean = false,
  private val random: Random = Random,
) {
  private val reversePath = forwardPath.reversed()
  private var segmentIndex = 0
  private var segmentOffset = 0.0
  private var status = MovementStatus.RUNNING
  private var pauseMessage: String? = null
  private var pauseCode: Int? = null
  private var speedFactor = 1.0
  private var jitterRemaining = 0.0

  init {
    require(loopCount in 1..999) {
      "Movement loop count must be within 1..999, received $loopCount."
    }
    SpeedLimits.validate(speed)
    if (jitterEnabled) {
      rerollSpeedFactor()
    }
  }

  /**
   * The jitter factor is applied, then the result is clamped to validate's range: 29 × 1.15 =
   * 33.35 becomes 30.
   */
  val currentSpeed: Double
    get() = (speed * speedFactor).coerceIn(0.1, 30.0)

  val currentPosition: MovementCoordinate
    get() = currentPath.pointAt(segmentOffset)

  val currentPath: MovementPath
    get() =
      if (direction == MovementDirection.ROUND_TRIP && segmentIndex % 2 == 1) {
        reversePath
      } else {
        forwardPath
      }

  fun getDirection(): MovementDirection = direction

  fun getPauseCode(): Int? = pauseCode

  fun getPauseMessage(): String? = pauseMessage

  fun getForwardPath(): MovementPath = forwardPath

  /**
   * A round trip counts out and back as two segments, so 3 loops give 6.
   */
  fun getTotalSegments(): Int =
    if (direction == MovementDirection.ROUND_TRIP) {
      loopCount * 2
    } else {
      loopCount
    }

  fun getLoopCount(): Int = loopCount

  val segmentLength: Double
    get() = forwardPath.totalDistance

  val totalLength: Double
    get() = segmentLength * getTotalSegments()

  /**
   * Each segment has the forward path's length: segment 2 of a 500 m path at offset 120 is 1120 m
   * in, and with 6 segments progress is 1120 / 3000 ≈ 0.37.
   */
  val distanceTraveled: Double
    get() = segmentIndex * segmentLength + segmentOffset

  fun getSegmentIndex(): Int = segmentIndex

  val progress: Double
    get() = (distanceTraveled / totalLength).coerceIn(0.0, 1.0)

  fun getSpeed(): Double = speed

  fun getStatus(): MovementStatus = status

  /**
   * With jitter on, time is cut at each reroll so that every slice uses one factor: 5 s with 2 s
   * of jitter left runs as slices of 2, 2 and 1 s. When advanceBy reports that it cannot continue,
   * the loop ends and the rest of the time is dropped.
   */
  fun advance(elapsedSeconds: Double): MovementCoordinate {
    check(status == MovementStatus.RUNNING) { "Only a running movement can advance." }
    require(elapsedSeconds.isFinite() && elapsedSeconds >= 0) {
      "Movement elapsed time must be non-negative."
    }
    var remainingTime = elapsedSeconds
    while (remainingTime > 0) {
      val time = if (jitterEnabled) min(remainingTime, jitterRemaining) else remainingTime
      val distance = currentSpeed * time
      val canContinue = advanceBy(distance)
      remainingTime -= time

      if (jitterEnabled) {
        jitterRemaining -= time
        if (jitterRemaining <= 0) {
          rerollSpeedFactor()
        }
      }

      if (!canContinue) {
        break
      }
    }
    return currentPosition
  }

  fun setJitterEnabled(enabled: Boolean) {
    if (jitterEnabled == enabled) {
      return
    }
    jitterEnabled = enabled
    if (enabled) {
      rerollSpeedFactor()
    } else {
      speedFactor = 1.0
    }
  }

  fun setSpeed(newSpeed: Double) {
    SpeedLimits.validate(newSpeed)
    speed = newSpeed
  }

  fun pause() {
    check(status == MovementStatus.RUNNING) { "Only a running movement can be paused." }
    status = MovementStatus.PAUSED
  }

  /**
   * Message and code stay set until resume clears them.
   */
  fun pauseWithMessage(message: String, code: Int?) {
    check(status == MovementStatus.RUNNING) { "Only a running movement can be paused." }
    status = MovementStatus.PAUSED
    pauseMessage = message
    pauseCode = code
  }

  fun resume() {
    check(status == MovementStatus.PAUSED) { "Only a paused movement can be resumed." }
    status = MovementStatus.RUNNING
    pauseMessage = null
    pauseCode = null
  }

  fun stop() {
    if (status.isActive) {
      status = MovementStatus.STOPPED
    }
  }

  /**
   * Returns false when this call must stop moving. Passing the end of the last segment pins the
   * offset there and marks the movement COMPLETED; offset 450 of 500 plus 80 m finishes it. In
   * ONE_WAY mode, crossing into the next segment ends the call at that segment's start. A round
   * trip instead carries the leftover distance into the next, reversed segment.
   */
  private fun advanceBy(distance: Double): Boolean {
    var remainingDistance = distance
    while (remainingDistance > 0) {
      val segmentRemaining = segmentLength - segmentOffset
      if (remainingDistance < segmentRemaining) {
        segmentOffset += remainingDistance
        return true
      }

      remainingDistance -= segmentRemaining
      if (segmentIndex + 1 >= getTotalSegments()) {
        segmentOffset = segmentLength
        status = MovementStatus.COMPLETED
        return false
      }

      segmentIndex += 1
      segmentOffset = 0.0

      if (direction == MovementDirection.ONE_WAY) {
        return false
      }
    }
    return true
  }

  /**
   * The factor is uniform in [0.8, 1.2) and held for 2 simulated seconds.
   */
  private fun rerollSpeedFactor() {
    speedFactor = random.nextDouble(0.8, 1.2)
    jitterRemaining = 2.0
  }

  fun checkpoint(): MovementCheckpoint =
    MovementCheckpoint(
      segmentIndex,
      segmentOffset,
      status,
      speedFactor,
      jitterRemaining,
    )

  /**
   * Values are applied as stored, with no check against the current path or segment count.
   */
  fun restoreCheckpoint(checkpoint: MovementCheckpoint) {
    segmentIndex = checkpoint.getSegmentIndex()
    segmentOffset = checkpoint.getSegmentOffset()
    status = checkpoint.getStatus()
    speedFactor = checkpoint.getSpeedFactor()
    jitterRemaining = checkpoint.getJitterRemaining()
  }

  internal class MovementCheckpoint(
    private val segmentIndex: Int,
    private val segmentOffset: Double,
    private val status: MovementStatus,
    private val speedFactor: Double,
    private val jitterRemaining: Double,
  ) {
    fun getSegmentIndex(): Int = segmentIndex

    fun getSegmentOffset(): Double = segmentOffset

    fun getStatus(): MovementStatus = status

    fun getSpeedFactor(): Double = speedFactor

    fun getJitterRemaining(): Double = jitterRemaining
  }

  companion object SpeedLimits {
    fun validate(speed: Double) {
      require(speed.isFinite() && speed in 0.1..30.0) {
        "Movement speed must be within 0.1..30.0 m/s, received $speed."
      }
    }
  }
}
