/*
 * Validates joystick options from JS and hands them to the shared JoystickWindowHost instance,
 * always on the UI thread. Bad input is rejected with JOYSTICK_INVALID_ARGUMENT before any UI work
 * is posted. A RuntimeException thrown by the host is rejected with JOYSTICK_OPERATION_FAILED. At
 * construction the module registers itself as JoystickEngineBridge's event sink, so engine stop
 * reasons reach JS as "ended" events on JoystickEvent until invalidate detaches it.
 */
package com.valdania

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/// Bridges the JS joystick contract to the Android overlay window and the
/// engine bridge.
class JoystickModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /// Forwards stop reasons from the engine bridge to JS as "ended" events.
  private val controllerListener = object : EventSink {
    // Each stop reason becomes a map such as {type: "ended", reason: <label>}.
    override fun onStopReason(reason: JoystickStopReason) = emit(Arguments.createMap().apply {
      putString("type", "ended")
      putString("reason", reason.label)
    })
  }

  init {
    // Registering in init means the most recently built module replaces any earlier sink.
    JoystickEngineBridge.eventSink = controllerListener
  }

  private fun emit(event: WritableMap) {
    // Events raised while no React instance is active are dropped, not queued.
    if (!reactContext.hasActiveReactInstance()) {
      return
    }

    // Any failure while emitting is swallowed, so it never propagates back into the engine bridge
    // that called onStopReason.
    runCatching {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT, event)
    }
  }

  /**
   * Resolves the promise with whatever the action returns; only a RuntimeException becomes a
   * rejection.
   */
  private fun onUiThread(promise: Promise, action: () -> Any?) {
    UiThreadUtil.runOnUiThread {
      try {
        promise.resolve(action())
      } catch (error: RuntimeException) {
        promise.reject(OPERATION_FAILED_ERROR, error.message, error)
      }
    }
  }

  /**
   * Only these two exact strings are accepted; null or any other value throws, which callers turn
   * into an invalid-argument rejection.
   */
  private fun readKind(raw: String?): OverlayMode = when (raw) {
    "in-app" -> OverlayMode.IN_APP
    "overlay" -> OverlayMode.OVERLAY
    else -> throw IllegalArgumentException("Unknown joystick window kind $raw.")
  }

  /**
   * A null from fromLabel, for an unknown or missing label, becomes an exception so show reports
   * it like the other bad fields.
   */
  private fun readSpeedUnit(raw: String?): SpeedUnit =
    SpeedUnit.fromLabel(raw) ?: throw IllegalArgumentException("Unknown speed unit $raw.")

  /**
   * A missing key or an explicit null means no default position; otherwise it must be exactly two
   * numbers, e.g. [120, 300] gives Pair(120f, 300f).
   */
  private fun readPosition(options: ReadableMap): Pair<Float, Float>? {
    if (!options.hasKey("defaultPosition") || options.getType("defaultPosition") == ReadableType.Null) {
      return null
    }

    val position = options.getArray("defaultPosition")
    if (position == null ||
      position.size() != 2 ||
      position.getType(0) != ReadableType.Number ||
      position.getType(1) != ReadableType.Number
    ) {
      throw IllegalArgumentException("Joystick default position must be an [x, y] array.")
    }

    return Pair(position.getDouble(0).toFloat(), position.getDouble(1).toFloat())
  }

  override fun getName(): String = MODULE_NAME

  /**
   * No-op; JS event emitters call these, and emit sends events whatever the listener count.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  /// Detaches the listener only if it is still the one registered on the bridge.
  override fun invalidate() {
    // Identity check, so a newer module's sink registered after this one is left in place.
    if (JoystickEngineBridge.eventSink === controllerListener) {
      JoystickEngineBridge.eventSink = null
    }
    super.invalidate()
  }

  /**
   * Answers on the calling thread rather than the UI thread.
   */
  @ReactMethod
  fun canDrawOverlays(promise: Promise) = promise.resolve(
    JoystickWindowHost.instance.canDrawOverlays(reactContext),
  )

  @ReactMethod
  fun setInAppHidden(hidden: Boolean) {
    UiThreadUtil.runOnUiThread {
      JoystickWindowHost.instance.setHidden(hidden)
    }
  }

  @ReactMethod
  fun show(options: ReadableMap, promise: Promise) {
    // Declared outside the try so each is assigned once inside it and still usable after the catch
    // returns.
    val mode: OverlayMode
    val speedUnit: SpeedUnit
    val accentColor: Int
    val defaultPosition: Pair<Float, Float>?
    try {
      mode = readKind(options.getString("kind"))
      speedUnit = readSpeedUnit(options.getString("speedUnit"))
      // parseColor throws IllegalArgumentException for an unrecognised colour string, and
      // requireNotNull for a missing one; the catch below reports both as an invalid argument.
      accentColor = Color.parseColor(
        requireNotNull(options.getString("accentColor")) { "Joystick accent colour is required." },
      )
      defaultPosition = readPosition(options)
    } catch (error: IllegalArgumentException) {
      promise.reject(INVALID_ARGUMENT_ERROR, error.message, error)
      return
    }

    // Only host failures reach here; all parsing errors were already rejected above.
    onUiThread(promise) {
      JoystickWindowHost.instance.show(
        mode,
        speedUnit,
        accentColor,
        defaultPosition,
      )
    }
  }

  @ReactMethod
  fun setKind(kind: String, promise: Promise) {
    // The return inside the catch exits setKind, so mode is only bound on success.
    val mode = try {
      readKind(kind)
    } catch (error: IllegalArgumentException) {
      promise.reject(INVALID_ARGUMENT_ERROR, error.message, error)
      return
    }

    onUiThread(promise) {
      JoystickWindowHost.instance.setDisplayKind(mode)
    }
  }

  @ReactMethod
  fun setSpeedUnit(unit: String) {
    // Unlike show, an unknown unit is ignored silently and nothing is reported to JS.
    val speedUnit = SpeedUnit.fromLabel(unit) ?: return
    UiThreadUtil.runOnUiThread {
      JoystickWindowHost.instance.setSpeedUnit(speedUnit)
    }
  }

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    // Falls back to the application context when there is no current activity, which is why
    // FLAG_ACTIVITY_NEW_TASK is added; the promise resolves as soon as startActivity returns.
    try {
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${reactContext.packageName}"),
      )
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      (reactContext.currentActivity ?: reactContext).startActivity(intent)
      promise.resolve(null)
    } catch (error: RuntimeException) {
      promise.reject(OPERATION_FAILED_ERROR, error.message, error)
    }
  }

  companion object {
    const val MODULE_NAME = "Joystick"
    const val EVENT = "JoystickEvent"
    private const val OPERATION_FAILED_ERROR = "JOYSTICK_OPERATION_FAILED"
    private const val INVALID_ARGUMENT_ERROR = "JOYSTICK_INVALID_ARGUMENT"
  }
}
