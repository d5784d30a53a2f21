/*
 * Stores the joystick's position, scale, speed and collapsed state in a private SharedPreferences
 * file; each setter commits with apply, which writes to disk asynchronously.
 */
package com.valdania

import android.content.Context

class JoystickPreferences(context: Context) {
  private val prefs = context.applicationContext
    .getSharedPreferences("joystick", Context.MODE_PRIVATE)

  val position: Pair<Float, Float>?
    get() = if (prefs.contains("x_dp") && prefs.contains("y_dp")) {
      Pair(prefs.getFloat("x_dp", 0f), prefs.getFloat("y_dp", 0f))
    } else {
      null
    }

  val scale: Float
    get() = prefs.getFloat(KEY_SCALE, 1f).coerceIn(0.75f, 1.5f)

  val speedMetresPerSecond: Double
    get() = SpeedConverter.clampSpeed(prefs.getFloat(KEY_SPEED, 1f).toDouble())

  val isCollapsed: Boolean
    get() = prefs.getBoolean(KEY_COLLAPSED, false)

  fun setCollapsed(value: Boolean) {
    prefs.edit().putBoolean(KEY_COLLAPSED, value).apply()
  }

  fun setPosition(x: Float, y: Float) {
    prefs.edit().putFloat("x_dp", x).putFloat("y_dp", y).apply()
  }

  fun setScale(value: Float) {
    prefs.edit().putFloat(KEY_SCALE, value).apply()
  }

  fun setSpeedMetresPerSecond(value: Double) {
    // Speed is clamped on write as well as on read; an unset value defaults to 1 before clamping.
    prefs.edit().putFloat(KEY_SPEED, SpeedConverter.clampSpeed(value).toFloat()).apply()
  }

  companion object {
    private const val KEY_SCALE = "scale"
    private const val KEY_COLLAPSED = "collapsed"
    private const val KEY_SPEED = "speed_metres_per_second"
  }
}
