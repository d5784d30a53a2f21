/*
 * Lets JS ask MainActivity to fade out its splash, resolving once the fade call has run on the UI
 * thread.
 */
package com.valdania

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/// Lets JS hide the native launch screen shown by MainActivity.
class LaunchScreenModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val ACTIVITY_UNAVAILABLE_ERROR_CODE = "LAUNCH_SCREEN_ACTIVITY_UNAVAILABLE"
    const val MODULE_NAME = "LaunchScreen"
  }

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun hide(promise: Promise) {
    // currentActivity may be null or a different activity; both cases reject without touching the
    // UI.
    val activity = reactContext.currentActivity

    if (activity !is MainActivity) {
      promise.reject(
        ACTIVITY_UNAVAILABLE_ERROR_CODE,
        "Launch screen cannot be hidden because MainActivity is unavailable.",
      )
      return
    }

    // Resolves only after fadeOutSplash returns on the UI thread, so JS cannot continue before the
    // call has been made.
    activity.runOnUiThread {
      activity.fadeOutSplash()
      promise.resolve(null)
    }
  }
}
