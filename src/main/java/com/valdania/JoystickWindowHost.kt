package com.valdania

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * Puts one JoystickView in a window: IN_APP over the resumed activity, OVERLAY over other apps
 * (needs the overlay permission). The view's position, scale, speed and collapsed state are kept
 * in JoystickPreferences; its stick, speed and close reports go to the SimulationListener.
 * All calls run on the main thread.
 */
class JoystickWindowHost private constructor() :
  Application.ActivityLifecycleCallbacks,
  JoystickView.JoystickListener {

  private var app: Application? = null
  private var callback: SimulationListener? = null
  private var resumedActivity: Activity? = null
  private var view: JoystickView? = null
  private var params: WindowManager.LayoutParams? = null
  private var attachedTo: WindowManager? = null
  private var hostActivity: Activity? = null
  private var mode = OverlayMode.IN_APP
  private var hidden = false
  private var x = 0f
  private var y = 0f

  val isShowing: Boolean
    get() = view != null

  fun install(app: Application) {
    if (this.app === app) return
    this.app?.unregisterActivityLifecycleCallbacks(this)
    this.app = app
    app.registerActivityLifecycleCallbacks(this)
  }

  fun setCallback(callback: SimulationListener?) {
    this.callback = callback
  }

  fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

  fun show(
    mode: OverlayMode,
    speedUnit: SpeedUnit,
    accentColor: Int,
    defaultPosition: Pair<Float, Float>?,
  ): Boolean {
    setDisplayKind(mode)
    val app = checkNotNull(app) { "JoystickWindowHost.install was not called." }
    val current = view ?: JoystickView(app).also { created ->
      val prefs = JoystickPreferences(app)
      created.listener = this
      created.joystickScale = prefs.scale
      created.collapsed = prefs.isCollapsed
      created.speedMetresPerSecond = prefs.speedMetresPerSecond
      // Saved and default positions are in dp; the window's offsets are in pixels.
      val (xDp, yDp) = prefs.position ?: defaultPosition ?: Pair(0f, 0f)
      x = xDp * app.resources.displayMetrics.density
      y = yDp * app.resources.displayMetrics.density
      view = created
    }
    current.speedUnit = speedUnit
    current.accentColor = accentColor
    attach()
    return isShowing
  }

  /** Moves the shown view to the other kind of window; with no view, the kind is kept for show. */
  fun setDisplayKind(mode: OverlayMode): Boolean {
    check(mode == OverlayMode.IN_APP || app?.let(::canDrawOverlays) == true) {
      "The overlay permission is not granted."
    }
    if (mode != this.mode) {
      detach()
      this.mode = mode
      attach()
    }
    return isShowing
  }

  fun setSpeedUnit(unit: SpeedUnit) {
    view?.speedUnit = unit
  }

  fun setHidden(hidden: Boolean) {
    this.hidden = hidden
    view?.visibility = if (hidden) View.GONE else View.VISIBLE
  }

  /** Returns the stick to idle after the engine dropped its auto-forward. */
  fun reset() {
    view?.recenterStick()
  }

  fun uninstall() {
    detach()
    view?.listener = null
    view = null
  }

  private fun attach() {
    val current = view ?: return
    if (attachedTo != null) return
    val app = app ?: return
    val manager = when (mode) {
      OverlayMode.OVERLAY -> app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      OverlayMode.IN_APP -> resumedActivity?.windowManager ?: return
    }
    val layoutParams = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      if (mode == OverlayMode.OVERLAY) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      } else {
        WindowManager.LayoutParams.TYPE_APPLICATION
      },
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = this@JoystickWindowHost.x.roundToInt()
      y = this@JoystickWindowHost.y.roundToInt()
    }
    current.visibility = if (hidden) View.GONE else View.VISIBLE
    manager.addView(current, layoutParams)
    params = layoutParams
    attachedTo = manager
    hostActivity = if (mode == OverlayMode.IN_APP) resumedActivity else null
  }

  private fun detach() {
    val current = view ?: return
    attachedTo?.removeViewImmediate(current)
    attachedTo = null
    hostActivity = null
  }

  // ---- JoystickView.JoystickListener ----

  override fun onStickValue(state: JoystickState) {
    callback?.onModeChanged(state)
  }

  override fun onCloseClick() {
    callback?.onCloseRequested()
  }

  override fun onDrag(dx: Float, dy: Float) {
    x += dx
    y += dy
    val layoutParams = params ?: return
    layoutParams.x = x.roundToInt()
    layoutParams.y = y.roundToInt()
    attachedTo?.updateViewLayout(view, layoutParams)
  }

  override fun onDragEnd() {
    val app = app ?: return
    val density = app.resources.displayMetrics.density
    JoystickPreferences(app).setPosition(x / density, y / density)
  }

  override fun onResize(scale: Float, ended: Boolean) {
    if (ended) app?.let { JoystickPreferences(it).setScale(scale) }
  }

  override fun onCollapseToggle(collapsed: Boolean) {
    app?.let { JoystickPreferences(it).setCollapsed(collapsed) }
  }

  override fun onSpeedChanged(metresPerSecond: Double, fromUser: Boolean) {
    // Only the report at the end of a slider gesture is saved.
    if (fromUser) app?.let { JoystickPreferences(it).setSpeedMetresPerSecond(metresPerSecond) }
    callback?.onSpeedChanged(metresPerSecond, fromUser)
  }

  // ---- Application.ActivityLifecycleCallbacks ----

  override fun onActivityResumed(activity: Activity) {
    resumedActivity = activity
    if (view == null) return
    if (mode == OverlayMode.OVERLAY) {
      // The permission can only be taken away in Settings, so it is checked on coming back.
      if (!canDrawOverlays(activity)) callback?.onPermissionLost()
    } else if (hostActivity !== activity) {
      detach()
      attach()
    }
  }

  override fun onActivityPaused(activity: Activity) {
    if (resumedActivity === activity) resumedActivity = null
  }

  override fun onActivityDestroyed(activity: Activity) {
    if (hostActivity === activity) detach()
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

  override fun onActivityStarted(activity: Activity) = Unit

  override fun onActivityStopped(activity: Activity) = Unit

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

  companion object {
    val instance = JoystickWindowHost()
  }
}
