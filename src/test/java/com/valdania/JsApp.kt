/*
 * Test harness shared by the module tests. JsApp builds MainActivity through Robolectric, reaches
 * native modules through the React host's current context and drains the main looper. JsPromise
 * records a single resolve or reject so tests can assert on it later. Module lookups need launch
 * first, because reactContext throws until the host has a current context.
 */
package com.valdania

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Starts the app as Android would and acts as the JS app does: modules by name, promises kept. */
object JsApp {
  fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup()

  val application: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  val reactContext: ReactContext
    get() = (application as ReactApplication).reactHost!!.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = reactContext.getNativeModule(name) as T

  /**
   * Runs the tasks due now on the main looper without moving its clock.
   */
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Events the app sent to JS, as "eventName [payload]" lines of the stand-in's log. */
  fun events(): List<String> =
    ShadowLog.getLogsForTag(ReactContext.JS_EVENT_LOG_TAG).map { it.msg.removePrefix("emit [") }
}

/** A promise as JS holds it: settles once, keeps what it got. */
class JsPromise : Promise {
  /**
   * Fields are volatile because tests poll them from the test thread while a module may settle on
   * another thread.
   */
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null
  @Volatile var userInfo: WritableMap? = null

  /**
   * Every resolve and reject overload goes through settle.
   */
  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String?, message: String?) = reject(code, message, null, null)

  override fun reject(code: String?, message: String?, throwable: Throwable?) =
    reject(code, message, throwable, null)

  override fun reject(code: String?, message: String?, userInfo: WritableMap?) =
    reject(code, message, null, userInfo)

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
    settle {
      this.code = code
      this.message = message
      this.userInfo = userInfo
    }

  private fun settle(block: () -> Unit) {
    // A second resolve or reject fails with IllegalStateException instead of overwriting the first
    // result.
    check(!settled) { "Promise settled twice" }
    block()
    // settled is written last, so a poller that sees it true also sees the stored fields.
    settled = true
  }
}
