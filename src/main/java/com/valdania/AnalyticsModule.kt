/*
 * Exposes Firebase Analytics to React Native as a promise-based module whose logEvent rejects
 * until initializeAfterConsent has run. Initialization reuses or creates the default FirebaseApp,
 * caches the FirebaseAnalytics instance in a field, turns collection on and then logs one-off
 * device events whose state is kept in SharedPreferences. Both entry points turn failures into
 * promise rejections, using the code from AnalyticsException when there is one and a generic code
 * otherwise.
 */
package com.valdania

import android.content.Context
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Set only by initializeAnalytics and never cleared; logEvent treats null as not yet
   * initialized.
   */
  private var analytics: FirebaseAnalytics? = null

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun initializeAfterConsent(promise: Promise) {
    try {
      // Order matters because the device events need the cached instance. If
      // recordDeviceContextEvents throws, analytics stays cached and enabled, so later logEvent
      // calls still work and a retry goes straight to the device events.
      val service = initializeAnalytics()
      recordDeviceContextEvents(service)
      promise.resolve(null)
    } catch (error: AnalyticsException) {
      promise.reject(error.errorCode, error.message, error)
    } catch (error: Exception) {
      // When the message is null, the exception's class name goes into the text instead.
      promise.reject(
        "ANALYTICS_INITIALIZATION_FAILED",
        "Unable to initialize Firebase Analytics: ${error.message ?: error.javaClass.simpleName}.",
        error
      )
    }
  }

  @ReactMethod
  fun logEvent(eventName: String, promise: Promise) {
    try {
      val service =
        analytics
          ?: throw AnalyticsException(
            "ANALYTICS_NOT_INITIALIZED",
            "Firebase Analytics cannot record $eventName before policy consent initialization."
          )
      // A letter followed by up to 39 letters, digits or underscores, so at most 40 characters:
      // "screen_view" passes, while "1st" and "my-event" reject.
      if (!EVENT_NAME_PATTERN.matches(eventName)) {
        throw AnalyticsException(
          "ANALYTICS_EVENT_UNSUPPORTED",
          "Unsupported Analytics event name: $eventName."
        )
      }
      // The event is logged without parameters.
      service.logEvent(eventName, null)
      promise.resolve(null)
    } catch (error: AnalyticsException) {
      promise.reject(error.errorCode, error.message, error)
    } catch (error: Exception) {
      promise.reject(
        "ANALYTICS_EVENT_FAILED",
        "Unable to record Analytics event $eventName: ${error.message ?: error.javaClass.simpleName}.",
        error
      )
    }
  }

  @Synchronized
  private fun initializeAnalytics(): FirebaseAnalytics {
    // Together with @Synchronized, this early return makes repeated or concurrent calls share one
    // instance.
    analytics?.let { return it }
    val applicationContext = reactContext.applicationContext
    val app =
      try {
        // getInstance throws IllegalStateException when the default app does not exist yet;
        // initializeApp then builds it from resources and can return null when no config is found.
        FirebaseApp.getInstance()
      } catch (error: IllegalStateException) {
        FirebaseApp.initializeApp(applicationContext)
          ?: throw AnalyticsException(
            "ANALYTICS_FIREBASE_CONFIG_MISSING",
            "Firebase default application could not be initialized from Android resources."
          )
      }
    if (app.name != FirebaseApp.DEFAULT_APP_NAME) {
      throw AnalyticsException(
        "ANALYTICS_DEFAULT_APP_MISSING",
        "Firebase Analytics requires the default Firebase application."
      )
    }
    val service = FirebaseAnalytics.getInstance(applicationContext)
    // This is the only place collection is switched on, so it happens only after the consent call.
    service.setAnalyticsCollectionEnabled(true)
    analytics = service
    return service
  }

  @Synchronized
  private fun recordDeviceContextEvents(service: FirebaseAnalytics) {
    // Because the state survives restarts, Brand is logged once per install and OS once for each
    // distinct release string.
    val preferences = reactContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    if (!preferences.getBoolean(BRAND_RECORDED_KEY, false)) {
      logDeviceContextEvent(service, "Brand", getBrandResult())
      // commit writes synchronously and returns false on failure. The event is logged before the
      // flag is saved, so if the write fails the next initialization logs Brand again.
      val stateWritten = preferences.edit().putBoolean(BRAND_RECORDED_KEY, true).commit()
      if (!stateWritten) {
        throw AnalyticsException(
          "ANALYTICS_STATE_WRITE_FAILED",
          "Unable to persist the Brand Analytics event state."
        )
      }
    }

    val osResult = getOsResult()
    val recordedOsResult = preferences.getString(OS_RECORDED_VALUE_KEY, null)
    // A missing value (null) never equals the non-empty result, so the first run always logs.
    // Example: a stored "13" and a current "14" logs OS_14.
    if (recordedOsResult != osResult) {
      logDeviceContextEvent(service, "OS", osResult)
      val stateWritten = preferences.edit().putString(OS_RECORDED_VALUE_KEY, osResult).commit()
      if (!stateWritten) {
        throw AnalyticsException(
          "ANALYTICS_STATE_WRITE_FAILED",
          "Unable to persist the OS Analytics event state."
        )
      }
    }
  }

  private fun logDeviceContextEvent(service: FirebaseAnalytics, prefix: String, value: String) {
    // Example: release "14.1" becomes "14_1", giving OS_14_1, while brand "Google" gives
    // Brand_Google.
    val sanitizedValue = value.replace(INVALID_EVENT_NAME_CHARACTERS, "_")
    // Capped at the same 40 characters that EVENT_NAME_PATTERN allows; the prefix "Brand_" uses 6
    // of them.
    val eventName = "${prefix}_$sanitizedValue".take(MAX_EVENT_NAME_LENGTH)
    service.logEvent(eventName, null)
  }

  private fun getBrandResult(): String =
    getRequiredBuildValue("Brand", Build.BRAND)

  private fun getOsResult(): String =
    getRequiredBuildValue("OS", Build.VERSION.RELEASE)

  private fun getRequiredBuildValue(label: String, value: String): String {
    // A blank or whitespace-only build value fails the whole initialization rather than logging a
    // bare "Brand_".
    val result = value.trim()
    if (result.isEmpty()) {
      throw AnalyticsException(
        "ANALYTICS_DEVICE_VALUE_MISSING",
        "Unable to record the $label Analytics event because its Android build value is empty."
      )
    }
    return result
  }

  /**
   * Carries a rejection code from the throw sites to the promise.reject calls.
   */
  private class AnalyticsException(
    val errorCode: String,
    message: String
  ) : Exception(message)

  companion object {
    const val MODULE_NAME = "Analytics"
    private const val PREFERENCES_NAME = "analytics-event-state"
    private const val BRAND_RECORDED_KEY = "brand-recorded"
    private const val OS_RECORDED_VALUE_KEY = "os-recorded-value"
    private const val MAX_EVENT_NAME_LENGTH = 40
    private val EVENT_NAME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]{0,39}$")
    private val INVALID_EVENT_NAME_CHARACTERS = Regex("[^A-Za-z0-9_]")
  }
}
