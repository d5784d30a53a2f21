/*
 * Opens the soft keyboard for a React view identified by its numeric tag. show validates the tag
 * and moves to React Native's UI queue thread. There it resolves the view through the UIManager
 * for that tag and focuses it. showInputMethod then asks the InputMethodManager to show input,
 * retrying on the main looper. Every path settles the promise once, with a distinct error code for
 * each failure.
 */
package com.valdania

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UIManager
import com.facebook.react.uimanager.UIManagerHelper

class SoftKeyboardModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return MODULE_NAME
  }

  @ReactMethod
  fun show(tag: Double, promise: Promise) {
    // React's numeric tags are carried over the JS bridge as double precision values.
    // Keep every integer that arises from a valid 32-bit tag while rejecting fractional,
    // infinite, non-positive, and larger values.
    if (!tag.isFinite() || tag <= 0.0 || tag > Int.MAX_VALUE.toDouble() || tag % 1.0 != 0.0) {
      promise.reject(INVALID_TAG_ERROR, "Soft keyboard view tag must be a positive integer.")
      return
    }

    // For example, 42.0 becomes 42, while 42.5, 0.0 and 2147483648.0 were already rejected above.
    val resolvedTag = tag.toInt()

    // React Native bridge methods do not execute on the UI thread. Route the focus and
    // IME request to React Native's UI queue.
    reactContext.runOnUiQueueThread {
      val uiManager: UIManager? = UIManagerHelper.getUIManagerForReactTag(reactContext, resolvedTag)
      // Both lookups reject rather than return silently, so the JS caller never waits on an
      // unsettled promise.
      if (uiManager == null) {
        promise.reject(UI_MANAGER_UNAVAILABLE_ERROR, "React Native UI manager is unavailable.")
        return@runOnUiQueueThread
      }

      val view = uiManager.resolveView(resolvedTag)
      if (view == null) {
        promise.reject(VIEW_UNAVAILABLE_ERROR, "Soft keyboard view is unavailable.")
        return@runOnUiQueueThread
      }

      // Focus is requested first because the input method request is made for this view.
      view.requestFocus()
      showInputMethod(view, promise)
    }
  }

  private fun showInputMethod(view: View, promise: Promise) {
    val inputMethodManager =
      view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    if (inputMethodManager == null) {
      promise.reject(
        INPUT_METHOD_UNAVAILABLE_ERROR,
        "Android input method service is unavailable.",
      )
      return
    }

    // Android can declare the view focused before InputMethodManager has observed that focus,
    // so a refused request is retried a few times before rejecting.
    val mainHandler = Handler(Looper.getMainLooper())
    // Counts refused requests across attempts and is shared through attemptShow's closure.
    var attempts = 0

    fun attemptShow() {
      // Checked on every attempt because retries run later, and by then the view may have left the
      // window.
      if (!view.isAttachedToWindow) {
        promise.reject(VIEW_DETACHED_ERROR, "Soft keyboard view is no longer attached.")
        return
      }

      if (
        inputMethodManager.showSoftInput(
          view,
          InputMethodManager.SHOW_IMPLICIT,
        )
      ) {
        promise.resolve(null)
        return
      }

      attempts += 1
      // With 4 attempts and 160 ms between them, the last try runs about 480 ms after the first
      // and then rejects.
      if (attempts >= MAX_SHOW_ATTEMPTS) {
        promise.reject(
          SHOW_KEYBOARD_ERROR,
          "Android did not accept the soft keyboard request.",
        )
        return
      }

      mainHandler.postDelayed({ attemptShow() }, SHOW_RETRY_DELAY_MS)
    }

    // The first attempt is posted to the view's queue rather than run at once, which gives the
    // focus change time to reach the input method manager.
    view.post { attemptShow() }
  }

  companion object {
    const val MODULE_NAME = "SoftKeyboard"

    const val INVALID_TAG_ERROR = "SOFT_KEYBOARD_INVALID_TAG"
    const val INPUT_METHOD_UNAVAILABLE_ERROR =
      "SOFT_KEYBOARD_INPUT_METHOD_UNAVAILABLE"
    const val SHOW_KEYBOARD_ERROR = "SOFT_KEYBOARD_SHOW_FAILED"
    private const val MAX_SHOW_ATTEMPTS = 4
    private const val SHOW_RETRY_DELAY_MS = 160L
    const val UI_MANAGER_UNAVAILABLE_ERROR =
      "SOFT_KEYBOARD_UI_MANAGER_UNAVAILABLE"
    const val VIEW_DETACHED_ERROR = "SOFT_KEYBOARD_VIEW_DETACHED"
    const val VIEW_UNAVAILABLE_ERROR = "SOFT_KEYBOARD_VIEW_UNAVAILABLE"
  }
}
