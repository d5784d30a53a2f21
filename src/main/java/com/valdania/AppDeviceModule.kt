/*
 * Gives React Native a few device facts and actions. The exported constants hold the application
 * id and the Android ID. Promise methods report whether developer options are on, open developer
 * settings with the mock location app preference as the target, and close the app's task. Each
 * promise method resolves on success or rejects with a fixed code from the companion object, while
 * getConstants throws when the Android ID is missing.
 */
package com.valdania

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppDeviceModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  override fun getConstants(): Map<String, Any> {
    val androidId =
      Settings.Secure.getString(reactContext.contentResolver, Settings.Secure.ANDROID_ID)
    // getConstants has no promise, so a null or blank ID throws instead of rejecting.
    if (androidId.isNullOrBlank()) {
      throw IllegalStateException("Android device identifier is unavailable.")
    }
    return mapOf(
      "APPLICATION_ID" to BuildConfig.APPLICATION_ID,
      "DID" to androidId,
      "APP_VERSION" to "1.1.5",
      "APP_VERSION_CODE" to 13
    )
  }

  @ReactMethod
  fun isDeveloperModeEnabled(promise: Promise) {
    try {
      // A missing setting defaults to 0, so only a stored value of exactly 1 counts as enabled.
      val enabled =
        Settings.Global.getInt(
          reactContext.contentResolver,
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
          0
        ) == 1
      promise.resolve(enabled)
    } catch (error: Exception) {
      promise.reject(
        DEVELOPER_MODE_STATUS_ERROR_CODE,
        "Unable to read Android developer mode status.",
        error
      )
    }
  }

  @ReactMethod
  fun openMockLocationAppSettings(promise: Promise) {
    try {
      val intent =
        Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
          // This flag lets the launch below work from the application context as well as from an
          // Activity.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // The same preference key is sent twice, once as a direct extra and once inside the
          // fragment-args Bundle.
          putExtra(
            SETTINGS_FRAGMENT_ARGS_KEY,
            MOCK_LOCATION_APP_PREFERENCE_KEY
          )
          putExtra(
            SETTINGS_SHOW_FRAGMENT_ARGS,
            Bundle().apply {
              putString(SETTINGS_FRAGMENT_ARGS_KEY, MOCK_LOCATION_APP_PREFERENCE_KEY)
            }
          )
        }
      // Uses the foreground Activity when there is one and falls back to the application context
      // otherwise.
      val launcher = reactContext.currentActivity ?: reactContext
      launcher.startActivity(intent)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject(
        OPEN_MOCK_LOCATION_SETTINGS_ERROR_CODE,
        "Unable to open Android developer settings.",
        error
      )
    }
  }

  @ReactMethod
  fun exitApplication(promise: Promise) {
    val activity = reactContext.currentActivity
    // Rejects both when there is no activity and when the foreground activity is another class.
    if (activity !is MainActivity) {
      promise.reject(
        ACTIVITY_UNAVAILABLE_ERROR_CODE,
        "Application cannot exit because MainActivity is unavailable."
      )
      return
    }
    // Resolves only after finishAndRemoveTask has been called on the UI thread.
    activity.runOnUiThread {
      activity.finishAndRemoveTask()
      promise.resolve(null)
    }
  }

  companion object {
    const val MODULE_NAME = "AppDevice"
    private const val DEVELOPER_MODE_STATUS_ERROR_CODE =
      "APP_DEVICE_DEVELOPER_MODE_STATUS_FAILED"
    private const val OPEN_MOCK_LOCATION_SETTINGS_ERROR_CODE =
      "APP_DEVICE_OPEN_MOCK_LOCATION_SETTINGS_FAILED"
    private const val ACTIVITY_UNAVAILABLE_ERROR_CODE = "APP_DEVICE_ACTIVITY_UNAVAILABLE"
    private const val MOCK_LOCATION_APP_PREFERENCE_KEY = "mock_location_app"
    private const val SETTINGS_FRAGMENT_ARGS_KEY = ":settings:fragment_args_key"
    private const val SETTINGS_SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"
  }
}
