/*
 * Plays a short haptic effect for JavaScript, mapping "long-press" and "tick" to Android feedback
 * constants and silently ignoring any other kind.
 */
package com.valdania

import android.view.HapticFeedbackConstants
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

public class HapticsModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  @ReactMethod
  public fun perform(kind: String) {
    val feedback = when (kind) {
      KIND_LONG_PRESS -> HapticFeedbackConstants.LONG_PRESS
      KIND_TICK -> HapticFeedbackConstants.CLOCK_TICK
      else -> return
    }

    // View calls must run on the UI thread; with no activity or window the call does nothing.
    reactContext.runOnUiQueueThread {
      reactContext.currentActivity?.window?.decorView?.performHapticFeedback(feedback)
    }
  }

  public companion object {
    public const val MODULE_NAME: String = "Haptics"

    private const val KIND_LONG_PRESS = "long-press"
    private const val KIND_TICK = "tick"
  }
}
