package com.valdania

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class JoystickTracker(
  private val holdDelayMs: Long,
) {
  var state: JoystickState = JoystickState.IDLE
    private set
    get() = field

  var vectorX: Float = 0f
    private set
    get() = field

  var vectorY: Float = 0f
    private set
    get() = field

  var bearingLocked: Boolean = false
    private set
    get() = field

  private var releaseRadius: Float = 0f
  private var trackingTouch: Boolean = false
  private var holdTimerArmed: Boolean = false
  private var touchDownX: Float = 0f
  private var touchDownY: Float = 0f
  private var touchDownTimestampMs: Long = 0L
  private var holdMovementThreshold: Float = 0f
  private var lastX: Float = 0f
  private var lastY: Float = 0f

  val holdTimeoutAtMs: Long?
    get() = if (holdTimerArmed) touchDownTimestampMs + holdDelayMs else null

  fun onTouchDown(
    x: Float,
    y: Float,
    releaseRadius: Float,
    timestampMs: Long,
    holdMovementThreshold: Float,
  ): Boolean {
    val previousState = state

    // While auto-forward is active, a new touch only starts tracking a possible hold.
    if (previousState.mode == ControlMode.AUTO_FORWARD) {
      this.releaseRadius = releaseRadius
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

    bearingLocked = false
    state = JoystickState(
      mode = ControlMode.MANUAL,
      bearingDegrees = null,
    )
    updateManual(x, y, releaseRadius)
    return state != previousState
  }

  fun onTouchMove(
    x: Float,
    y: Float,
    releaseRadius: Float,
    timestampMs: Long,
  ): Boolean {
    if (trackingTouch) {
      this.releaseRadius = releaseRadius
      lastX = x
      lastY = y

      if (holdTimerArmed) {
        val movementDistance = hypot(x - touchDownX, y - touchDownY)
        val stillWithinHoldWindow =
          movementDistance < holdMovementThreshold &&
            timestampMs - touchDownTimestampMs < holdDelayMs
        if (stillWithinHoldWindow) {
          return false
        }

        holdTimerArmed = false
      }

      return applyAutoForward(x, y, releaseRadius)
    }

    val previousState = state
    if (previousState.mode != ControlMode.MANUAL) {
      return false
    }

    updateManual(x, y, releaseRadius)
    return state != previousState
  }

  fun onTouchUp(timestampMs: Long): Boolean {
    if (trackingTouch) {
      // A short tap during auto-forward stops the joystick.
      if (holdTimerArmed && timestampMs - touchDownTimestampMs < holdDelayMs) {
        resetTouchTracking()
        return resetToIdle()
      }

      val didResolveHold = onPulse(timestampMs)
      if (trackingTouch) {
        resetTouchTracking()
        return didResolveHold
      }
    }

    if (state.mode != ControlMode.MANUAL) {
      return false
    }

    val currentBearing = state.bearingDegrees
    if (bearingLocked && currentBearing != null) {
      state = JoystickState(
        mode = ControlMode.AUTO_FORWARD,
        bearingDegrees = currentBearing,
      )
      resetBearingLockState()
      applyForwardVector(releaseRadius)
      return true
    }

    return resetToIdle()
  }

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

  fun onPulse(timestampMs: Long): Boolean {
    if (!holdTimerArmed) {
      return false
    }

    if (timestampMs - touchDownTimestampMs < holdDelayMs) {
      return false
    }

    holdTimerArmed = false
    return applyAutoForward(lastX, lastY, releaseRadius)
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
    releaseRadius: Float,
  ): Boolean {
    val previousState = state
    val distance = hypot(x, y)
    val magnitude = if (releaseRadius > 0f) distance / releaseRadius else 0f

    if (magnitude >= AUTO_FORWARD_MAGNITUDE_THRESHOLD) {
      val lockedBearing = computeBearing(x, y)
      state = JoystickState(
        mode = ControlMode.AUTO_FORWARD,
        bearingDegrees = lockedBearing,
      )
      applyForwardVector(releaseRadius)
    } else {
      trackingTouch = false
      holdTimerArmed = false
      resetBearingLockState()
      updateManual(x, y, releaseRadius)
    }

    return state != previousState
  }

  private fun applyForwardVector(releaseRadius: Float) {
    val bearingDegrees = state.bearingDegrees
    if (bearingDegrees != null) {
      val radians = Math.toRadians(bearingDegrees)
      vectorX = (sin(radians) * releaseRadius).toFloat()
      vectorY = (-cos(radians) * releaseRadius).toFloat()
    }
  }

  private fun updateManual(
    x: Float,
    y: Float,
    releaseRadius: Float,
  ) {
    this.releaseRadius = releaseRadius
    val rawDistance = hypot(x, y)
    val magnitude =
      if (releaseRadius > 0f) (rawDistance / releaseRadius).coerceAtMost(1f) else 0f

    if (rawDistance > releaseRadius && rawDistance > 0f) {
      vectorX = (x / rawDistance) * releaseRadius
      vectorY = (y / rawDistance) * releaseRadius
    } else {
      vectorX = x
      vectorY = y
    }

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

    fun computeBearing(
      x: Float,
      y: Float,
    ): Double = normalizeDegrees(Math.toDegrees(atan2(x.toDouble(), -y.toDouble())))

    private fun normalizeDegrees(value: Double): Double {
      val wrapped = value % 360.0
      return if (wrapped < 0.0) wrapped + 360.0 else wrapped
    }
  }
}
