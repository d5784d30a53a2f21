/*
 * Turns touch points, given relative to the joystick centre, into a JoystickState and a vector
 * clamped to the travel radius. In MANUAL mode the vector follows the finger, and reaching the
 * full radius sets bearingLocked, so a release then switches to AUTO_FORWARD with the vector fixed
 * along that bearing. A touch that starts during AUTO_FORWARD is only tracked: a quick tap returns
 * to idle, while a hold past holdDelayMs or a move past the threshold reads the finger again,
 * locking a new bearing if it is far out or falling back to manual. Every handler returns whether
 * state changed, and the caller must invoke onHoldTimeout at holdTimeoutAtMs.
 */
package com.valdania

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class JoystickTracker(
  private val holdDelayMs: Long,
) {
  /**
   * Replaced rather than mutated, so handlers detect a change by data-class equality between the
   * old and new value.
   */
  var state: JoystickState = JoystickState.IDLE
    private set

  var vectorX: Float = 0f
    private set

  var vectorY: Float = 0f
    private set

  /**
   * Set once the finger reaches the full radius with a bearing, and cleared below 0.8 of the
   * radius or inside the dead zone, so small wobble at the rim does not drop it.
   */
  var bearingLocked: Boolean = false
    private set

  /**
   * Kept from the last manual update or tracked move so that onTouchUp and onHoldTimeout can size
   * the vector without a radius argument.
   */
  private var travelRadius: Float = 0f
  private var trackingTouch: Boolean = false
  private var holdTimerArmed: Boolean = false
  private var touchDownX: Float = 0f
  private var touchDownY: Float = 0f
  private var touchDownTimestampMs: Long = 0L
  private var holdMovementThreshold: Float = 0f
  private var lastX: Float = 0f
  private var lastY: Float = 0f

  /**
   * Deadline for scheduling onHoldTimeout, and null whenever no hold is pending; a touch down at
   * 1000 with a 500 ms delay gives 1500.
   */
  val holdTimeoutAtMs: Long?
    get() = if (holdTimerArmed) touchDownTimestampMs + holdDelayMs else null

  fun onTouchDown(
    x: Float,
    y: Float,
    travelRadius: Float,
    timestampMs: Long,
    holdMovementThreshold: Float,
  ): Boolean {
    val previousState = state

    // While auto-forward is active, a new touch only starts tracking a possible hold.
    if (previousState.mode == ControlMode.AUTO_FORWARD) {
      this.travelRadius = travelRadius
      trackingTouch = true
      holdTimerArmed = true
      touchDownX = x
      touchDownY = y
      touchDownTimestampMs = timestampMs
      this.holdMovementThreshold = holdMovementThreshold
      lastX = x
      lastY = y
      return false
    }

    // A fresh manual touch always starts unlocked, so a lock never carries over from a previous
    // gesture.
    bearingLocked = false
    state = JoystickState(
      mode = ControlMode.MANUAL,
      bearingDegrees = null,
    )
    updateManual(x, y, travelRadius)
    // From IDLE this is always a change, because the mode becomes MANUAL.
    return state != previousState
  }

  fun onTouchMove(
    x: Float,
    y: Float,
    travelRadius: Float,
    timestampMs: Long,
  ): Boolean {
    if (trackingTouch) {
      this.travelRadius = travelRadius
      lastX = x
      lastY = y

      if (holdTimerArmed) {
        // A hold stays pending only while the finger is within holdMovementThreshold of its down
        // point and holdDelayMs has not elapsed; crossing either limit resolves it now instead of
        // waiting for onHoldTimeout.
        val movementDistance = hypot(x - touchDownX, y - touchDownY)
        val stillWithinHoldWindow =
          movementDistance < holdMovementThreshold &&
            timestampMs - touchDownTimestampMs < holdDelayMs
        if (stillWithinHoldWindow) {
          return false
        }

        holdTimerArmed = false
      }

      // Once the hold is resolved, every later move reads the finger again until applyAutoForward
      // ends tracking by falling back to manual.
      return applyAutoForward(x, y, travelRadius)
    }

    val previousState = state
    if (previousState.mode != ControlMode.MANUAL) {
      return false
    }

    updateManual(x, y, travelRadius)
    return state != previousState
  }

  fun onTouchUp(timestampMs: Long): Boolean {
    if (trackingTouch) {
      // A short tap during auto-forward stops the joystick.
      if (holdTimerArmed && timestampMs - touchDownTimestampMs < holdDelayMs) {
        resetTouchTracking()
        return resetToIdle()
      }

      // A touch lifted after the delay but before the timer fired is resolved here; if the hold
      // was already resolved, this returns false.
      val didResolveHold = onHoldTimeout(timestampMs)
      // Still tracking means the touch stayed in AUTO_FORWARD, so only tracking is cleared;
      // otherwise it fell back to manual, and the release is handled below as a manual one.
      if (trackingTouch) {
        resetTouchTracking()
        return didResolveHold
      }
    }

    if (state.mode != ControlMode.MANUAL) {
      return false
    }

    val currentBearing = state.bearingDegrees
    // Releasing while locked starts AUTO_FORWARD along the last manual bearing at full radius; an
    // unlocked release returns to idle.
    if (bearingLocked && currentBearing != null) {
      state = JoystickState(
        mode = ControlMode.AUTO_FORWARD,
        bearingDegrees = currentBearing,
      )
      resetBearingLockState()
      applyForwardVector(travelRadius)
      return true
    }

    return resetToIdle()
  }

  /**
   * Unlike onTouchUp, a cancelled tracked touch never resolves a hold or stops auto-forward, so
   * the current state is kept.
   */
  fun onTouchCancel(): Boolean {
    if (trackingTouch) {
      resetTouchTracking()
      return false
    }

    if (state.mode != ControlMode.MANUAL) {
      return false
    }

    return resetToIdle()
  }

  /**
   * Returns false when no hold is pending or when called before the deadline, so an early or
   * repeated timer callback changes nothing.
   */
  fun onHoldTimeout(timestampMs: Long): Boolean {
    if (!holdTimerArmed) {
      return false
    }

    if (timestampMs - touchDownTimestampMs < holdDelayMs) {
      return false
    }

    holdTimerArmed = false
    return applyAutoForward(lastX, lastY, travelRadius)
  }

  fun resetToIdle(): Boolean {
    val changed = state != JoystickState.IDLE
    state = JoystickState.IDLE
    vectorX = 0f
    vectorY = 0f
    resetBearingLockState()
    resetTouchTracking()
    return changed
  }

  private fun applyAutoForward(
    x: Float,
    y: Float,
    travelRadius: Float,
  ): Boolean {
    val previousState = state
    val distance = hypot(x, y)
    // Magnitude is not clamped here, and with a radius of 0 it is 0, so the touch falls back to
    // manual.
    val magnitude = if (travelRadius > 0f) distance / travelRadius else 0f

    // With radius 100, a finger at (0, -85) gives magnitude 0.85 and locks bearing 0; at (0, -50)
    // it is 0.5 and control returns to manual.
    if (magnitude >= AUTO_FORWARD_MAGNITUDE_THRESHOLD) {
      val lockedBearing = computeBearing(x, y)
      state = JoystickState(
        mode = ControlMode.AUTO_FORWARD,
        bearingDegrees = lockedBearing,
      )
      applyForwardVector(travelRadius)
    } else {
      // Clearing trackingTouch here is what onTouchUp checks in order to hand the release to
      // manual handling.
      trackingTouch = false
      holdTimerArmed = false
      resetBearingLockState()
      updateManual(x, y, travelRadius)
    }

    return state != previousState
  }

  private fun applyForwardVector(travelRadius: Float) {
    val bearingDegrees = state.bearingDegrees
    if (bearingDegrees != null) {
      // Bearing 0 points up and 90 points right, so bearing 90 gives (radius, 0) and bearing 0
      // gives (0, -radius), with y growing downward.
      val radians = Math.toRadians(bearingDegrees)
      vectorX = (sin(radians) * travelRadius).toFloat()
      vectorY = (-cos(radians) * travelRadius).toFloat()
    }
  }

  private fun updateManual(
    x: Float,
    y: Float,
    travelRadius: Float,
  ) {
    this.travelRadius = travelRadius
    val rawDistance = hypot(x, y)
    // Clamped to 1 so the bearing and lock decisions never see more than the full radius.
    val magnitude =
      if (travelRadius > 0f) (rawDistance / travelRadius).coerceAtMost(1f) else 0f

    // Points outside the circle are projected onto it: radius 25 and finger (30, 40) give distance
    // 50 and vector (15, 20). The rawDistance > 0 check avoids dividing by zero for a finger at
    // the centre.
    if (rawDistance > travelRadius && rawDistance > 0f) {
      vectorX = (x / rawDistance) * travelRadius
      vectorY = (y / rawDistance) * travelRadius
    } else {
      vectorX = x
      vectorY = y
    }

    // Within 12% of the radius no bearing is reported, so jitter near the centre does not swing
    // it.
    val bearing =
      if (magnitude > BEARING_DEAD_ZONE) {
        computeBearing(x, y)
      } else {
        null
      }

    state = JoystickState(
      mode = ControlMode.MANUAL,
      bearingDegrees = bearing,
    )
    updateBearingLock(magnitude, bearing)
  }

  private fun updateBearingLock(
    magnitude: Float,
    bearing: Double?,
  ) {
    if (bearingLocked) {
      // Hysteresis: locking needs magnitude 1, while unlocking needs magnitude below 0.8 or a lost
      // bearing.
      if (bearing == null || magnitude < DEACTIVATE_THRESHOLD) {
        resetBearingLockState()
      }
      return
    }

    if (bearing != null && magnitude >= ACTIVATE_THRESHOLD) {
      bearingLocked = true
    }
  }

  private fun resetBearingLockState() {
    bearingLocked = false
  }

  private fun resetTouchTracking() {
    trackingTouch = false
    holdTimerArmed = false
  }

  companion object {
    private const val AUTO_FORWARD_MAGNITUDE_THRESHOLD = 0.8f
    private const val BEARING_DEAD_ZONE = 0.12f
    private const val ACTIVATE_THRESHOLD = 1f
    private const val DEACTIVATE_THRESHOLD = 0.8f

    /**
     * Measured clockwise from up: (0, -10) gives 0, (10, 0) gives 90, and (-10, 0) gives -90,
     * which normalizes to 270.
     */
    fun computeBearing(
      x: Float,
      y: Float,
    ): Double = normalizeDegrees(Math.toDegrees(atan2(x.toDouble(), -y.toDouble())))

    private fun normalizeDegrees(value: Double): Double {
      // Kotlin's % keeps the sign of the dividend, so negative results need 360 added.
      val wrapped = value % 360.0
      return if (wrapped < 0.0) wrapped + 360.0 else wrapped
    }
  }
}
