/*
 * Drives the app's small native modules through JsApp under Robolectric, in the way the JS side
 * would call them. Each test first launches the app, then looks a module up by its registered
 * name. It calls a method with a JsPromise and checks the settled value or error code. Side
 * effects are read back through Robolectric shadows: started intents, haptic feedback, IME
 * visibility and simulated GPS fixes. Analytics events are read back from ShadowLog under the
 * FirebaseAnalytics log tag.
 */
package com.valdania

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/** Jobs 2-9: the small modules, called from the app's React host as the JS app calls them. */
@RunWith(RobolectricTestRunner::class)
class SmallModulesTest {
  /**
   * Turns the analytics log entries into bare event names by stripping the "logEvent " prefix, in
   * logging order, so the tests can compare names directly.
   */
  private fun analyticsEvents() =
    ShadowLog.getLogsForTag(FirebaseAnalytics.LOG_TAG).map { it.msg.removePrefix("logEvent ") }

  @Test
  fun launchScreenHideRejectsOnceMainActivityIsGone() {
    // Destroying the launched activity before hide() leaves the module no activity, so the promise
    // must reject with the unavailable code instead of resolving.
    JsApp.launch().destroy()
    val promise = JsPromise()
    JsApp.module<LaunchScreenModule>("LaunchScreen").hide(promise)
    assertEquals("LAUNCH_SCREEN_ACTIVITY_UNAVAILABLE", promise.code)
  }

  @Test
  fun relaunchWithAnotherLocaleReloadsTheHost() {
    JsApp.launch()
    val first = JsApp.reactContext
    // A second launch with the same configuration must reuse the existing React context.
    JsApp.launch()
    assertSame(first, JsApp.reactContext)
    // A change of locale to French (France) alone makes the next launch reload the host, so a
    // different context appears.
    RuntimeEnvironment.setQualifiers("fr-rFR")
    JsApp.launch()
    assertNotSame(first, JsApp.reactContext)
  }

  @Test
  fun appDeviceConstantsSettingsAndExit() {
    val activity = JsApp.launch().get()
    val resolver = activity.contentResolver
    // Seeds ANDROID_ID so the DID constant can be checked against a known value.
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
    val device = JsApp.module<AppDeviceModule>("AppDevice")
    assertEquals("a1b2c3d4", device.constants["DID"])
    assertEquals("1.1.5", device.constants["APP_VERSION"])

    // Each pass writes DEVELOPMENT_SETTINGS_ENABLED and expects the promise value to mirror it: 0
    // gives false and 1 gives true.
    for ((setting, enabled) in listOf(0 to false, 1 to true)) {
      Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, setting)
      assertEquals(enabled, JsPromise().also(device::isDeveloperModeEnabled).value)
    }

    // The promise resolves with no error code. The started intent must open developer options with
    // the fragment argument key pointing at the mock location app entry.
    val open = JsPromise().also(device::openMockLocationAppSettings)
    assertTrue(open.settled && open.code == null)
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, intent.action)
    assertEquals("mock_location_app", intent.getStringExtra(":settings:fragment_args_key"))
    // Android lists only apps that request it as mock location apps.
    val requested = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    assertTrue(Manifest.permission.ACCESS_MOCK_LOCATION in requested!!)

    val exit = JsPromise().also(device::exitApplication)
    // Draining the main looper lets any posted work run before the settled and isFinishing checks.
    JsApp.idle()
    assertTrue(exit.settled && exit.code == null)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun brandEnvironmentConstants() {
    JsApp.launch()
    val constants = JsApp.module<BrandEnvironmentModule>("BrandEnvironment").constants
    assertEquals("ValdaNia", constants["APP_PRODUCT_NAME"])
    assertEquals(AppConstants.APP_COMPANY, constants["APP_COMPANY"])
    // APP_URLS is a nested map. Its privacy entry must equal both the AppConstants value and the
    // same key repeated at top level, and every key in it must start with APP_URL_.
    val urls = constants["APP_URLS"] as Map<*, *>
    assertEquals(AppConstants.APP_URL_PRIVACY, urls["APP_URL_PRIVACY"])
    assertEquals(AppConstants.APP_URL_PRIVACY, constants["APP_URL_PRIVACY"])
    val pageTypes = constants["APP_PAGE_TYPES"] as Map<*, *>
    assertEquals(AppConstants.APP_PAGE_TYPE_TERMS, pageTypes["APP_PAGE_TYPE_TERMS"])
    assertTrue(urls.keys.all { (it as String).startsWith("APP_URL_") })
  }

  @Test
  fun analyticsLogsBrandOnceAndOsOnChange() {
    JsApp.launch()
    val analytics = JsApp.module<AnalyticsModule>("Analytics")
    // Logging before initializeAfterConsent is refused with ANALYTICS_NOT_INITIALIZED.
    val early = JsPromise().also { analytics.logEvent("opened", it) }
    assertEquals("ANALYTICS_NOT_INITIALIZED", early.code)

    val init = JsPromise().also(analytics::initializeAfterConsent)
    assertTrue(init.settled && init.code == null)
    // A repeat with an unchanged OS logs nothing new. The call after the release becomes 16.1 logs
    // one more OS event. So the log holds one Brand_ event and two OS_ events, the last being
    // OS_16_1, with the dot turned into an underscore.
    analytics.initializeAfterConsent(JsPromise())
    ShadowBuild.setVersionRelease("16.1")
    analytics.initializeAfterConsent(JsPromise())
    val logged = JsPromise().also { analytics.logEvent("map_opened", it) }
    assertTrue(logged.settled && logged.code == null)

    val os = analyticsEvents().filter { it.startsWith("OS_") }
    assertEquals(1, analyticsEvents().count { it.startsWith("Brand_") })
    assertEquals("OS_16_1", os.last())
    assertEquals(2, os.size)
    assertEquals("map_opened", analyticsEvents().last())
  }

  @Test
  fun analyticsEventNameRules() {
    JsApp.launch()
    val analytics = JsApp.module<AnalyticsModule>("Analytics")
    val init = JsPromise().also(analytics::initializeAfterConsent)
    assertTrue(init.settled && init.code == null)
    // The cases trace the name rule: a first ASCII letter, then ASCII letters, digits or
    // underscores, at most 40 characters. Empty names, a leading digit or underscore, a hyphen, a
    // space, a non-ASCII letter or 41 characters are rejected.
    val accepted = listOf("a", "Z9_x", "e".repeat(40))
    val rejected = listOf("", "9lives", "_start", "map-opened", "map opened", "kart\u00e9", "e".repeat(41))
    for (name in accepted + rejected) {
      val promise = JsPromise().also { analytics.logEvent(name, it) }
      // The name serves as the assertion message, so a failure shows which case broke.
      assertEquals(name, if (name in accepted) null else "ANALYTICS_EVENT_UNSUPPORTED", promise.code)
    }
    // Only accepted names reach the log, in call order, as the last three events.
    assertEquals(accepted, analyticsEvents().takeLast(accepted.size))
  }

  @Test
  fun deviceLocationNeedsPermissionAndAnswersTheFix() {
    JsApp.launch()
    val module = JsApp.module<DeviceLocationModule>("DeviceLocation")
    // Without a granted ACCESS_FINE_LOCATION the call rejects with the permission code.
    val denied = JsPromise().also(module::getLastKnownLocation)
    assertEquals("DEVICE_LOCATION_PERMISSION_DENIED", denied.code)

    shadowOf(JsApp.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val manager = JsApp.application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // With permission but no fix yet, the module reports the location unavailable. Only after a
    // GPS fix is simulated does it resolve with a map holding latitude and longitude.
    val none = JsPromise().also(module::getLastKnownLocation)
    assertEquals("DEVICE_LOCATION_UNAVAILABLE", none.code)
    shadowOf(manager).simulateLocation(
      Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.8584
        longitude = 2.2945
        accuracy = 5f
        time = System.currentTimeMillis()
      }
    )
    val fix = JsPromise().also(module::getLastKnownLocation)
    val map = fix.value as ReadableMap
    assertEquals(48.8584, map.getDouble("latitude"), 1e-9)
    assertEquals(2.2945, map.getDouble("longitude"), 1e-9)
  }

  @Test
  fun hapticsPerformsKnownKindsOnTheWindow() {
    val decor = JsApp.launch().get().window.decorView
    val haptics = JsApp.module<HapticsModule>("Haptics")
    // An unknown kind performs nothing, so the shadow's value stays at -1. long-press and tick map
    // to LONG_PRESS and CLOCK_TICK on the decor view.
    haptics.perform("buzz")
    assertEquals(-1, shadowOf(decor).lastHapticFeedbackPerformed())
    haptics.perform("long-press")
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(decor).lastHapticFeedbackPerformed())
    haptics.perform("tick")
    assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(decor).lastHapticFeedbackPerformed())
  }

  @Test
  fun softKeyboardFocusesTheTaggedViewAndShowsTheIme() {
    val activity = JsApp.launch().get()
    // The JS side names views by a numeric tag, here the view id 4242. It is passed as a Double
    // because that is how JS numbers arrive.
    val field = EditText(activity).apply { id = 4242 }
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(field)
    // Idling lets the field attach before show(). The second idle lets the posted focus and IME
    // work run before the checks.
    JsApp.idle()
    val promise = JsPromise()
    JsApp.module<SoftKeyboardModule>("SoftKeyboard").show(4242.0, promise)
    JsApp.idle()
    assertTrue(promise.settled && promise.code == null)
    assertTrue(field.isFocused)
    val ime = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    assertTrue(shadowOf(ime).isSoftInputVisible)
  }

  @Test
  fun softKeyboardTagRules() {
    JsApp.launch()
    val keyboard = JsApp.module<SoftKeyboardModule>("SoftKeyboard")
    // Tags must be positive whole numbers within Int range. Zero, negatives, fractions, NaN,
    // infinity and Int.MAX_VALUE + 1 are invalid. Int.MAX_VALUE passes the check and fails only
    // because no view carries it.
    val tags = mapOf(
      0.0 to "SOFT_KEYBOARD_INVALID_TAG",
      -3.0 to "SOFT_KEYBOARD_INVALID_TAG",
      1.5 to "SOFT_KEYBOARD_INVALID_TAG",
      Double.NaN to "SOFT_KEYBOARD_INVALID_TAG",
      Double.POSITIVE_INFINITY to "SOFT_KEYBOARD_INVALID_TAG",
      Int.MAX_VALUE + 1.0 to "SOFT_KEYBOARD_INVALID_TAG",
      Int.MAX_VALUE.toDouble() to "SOFT_KEYBOARD_VIEW_UNAVAILABLE",
    )
    for ((tag, code) in tags) {
      val promise = JsPromise().also { keyboard.show(tag, it) }
      JsApp.idle()
      // The tag goes into the message so a failing case names itself.
      assertEquals("tag $tag", code, promise.code)
    }
  }
}
