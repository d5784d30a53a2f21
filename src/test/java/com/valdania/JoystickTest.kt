/*
 * Tests the floating joystick in three layers. The Joystick module shows it as an in-app or
 * overlay window. The JoystickView handles touch gestures for dragging, resizing, speed and
 * collapse. The JoystickTracker state machine turns touches into manual or auto-forward bearings.
 * The third test also runs the MovementEngine, so stick input moves the location reported by the
 * GPS provider. Views are found in WindowManagerGlobal's window list and touches go straight to
 * the view. The host is uninstalled after each test so no window carries over.
 */
package com.valdania

import android.app.Activity
import android.Manifest
import android.app.AppOpsManager
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MovementEngineModuleTest.TestProviders::class])
class JoystickTest {
  private lateinit var activity: Activity
  /**
   * This is a getter, so each use looks the module up in the current React context, which exists
   * only after start has launched the app.
   */
  private val joystick get() = JsApp.module<JoystickModule>("Joystick")

  @After
  fun tearDown() = JoystickWindowHost.instance.uninstall()

  private fun start() {
    activity = JsApp.launch().get()
    // Overlay permission is granted by default; tests revoke it to see how the joystick behaves
    // without it.
    ShadowSettings.setCanDrawOverlays(true)
  }

  /**
   * The defaults build valid options, so each argument can be swapped for a bad value to test one
   * rejection at a time.
   */
  private fun show(kind: String, color: String? = "#3F8DFD", position: Any? = JavaOnlyArray.of(10.0, 20.0)) =
    JsPromise().also {
      joystick.show(JavaOnlyMap.of("kind", kind, "speedUnit", "km/h", "accentColor", color, "defaultPosition", position), it)
      // Idling lets work posted to the main looper finish before the promise or the view is
      // checked.
      JsApp.idle()
    }

  private fun view(): JoystickView? =
    WindowManagerGlobal.getInstance().windowViews.filterIsInstance<JoystickView>().singleOrNull()

  private fun windowType() = (view()!!.layoutParams as WindowManager.LayoutParams).type

  private fun event(action: Int, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    // The down time and the event time are the same; the last argument is the meta state.
    view()!!.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
  }

  /** One gesture in the view's pixels: down at the first point, moves, up at the last. */
  private fun touch(vararg points: Pair<Float, Float>) {
    // Points between the first and last are moves, so a two-point gesture at one spot is a plain
    // tap.
    points.forEachIndexed { index, (x, y) ->
      event(if (index == 0) MotionEvent.ACTION_DOWN else if (index == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE, x, y)
    }
    JsApp.idle()
  }

  /** Lets the engine's ticker thread run while the app's clock moves on. */
  private fun run(ms: Long) = repeat((ms / 100).toInt()) {
    // Each 100 ms step advances the main looper's clock, then sleeps 120 ms of real time so the
    // ticker thread can catch up; run(1000) is ten steps.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(120)
  }

  /**
   * Ended events are read back from the JS event log, so the newest one is last.
   */
  private fun ended() = JsApp.events().filter { it.contains("ended") }

  @Test
  fun moduleShowsEachKindMovesItAndRejectsBadOptions() {
    start()
    assertEquals(true, JsPromise().also { joystick.canDrawOverlays(it) }.value)

    assertEquals(true, show("in-app").value)
    // in-app uses an application window and overlay uses an application overlay window;
    // uninstalling in between makes the second show create a new window.
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, windowType())
    JoystickWindowHost.instance.uninstall()
    assertEquals(true, show("overlay").value)
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, windowType())
    // setKind switches the window type of the joystick already shown, without another show.
    assertEquals(true, JsPromise().also { joystick.setKind("in-app", it); JsApp.idle() }.value)
    assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, windowType())

    joystick.setSpeedUnit("mph")
    joystick.setInAppHidden(true)
    JsApp.idle()
    assertEquals(SpeedUnit.MILES_PER_HOUR, view()!!.speedUnit)
    // setInAppHidden hides the in-app view with GONE; the view stays in the window list.
    assertEquals(View.GONE, view()!!.visibility)

    // An unknown kind, a colour that cannot be parsed, a missing colour and a position with a
    // single value are all argument errors.
    assertEquals("JOYSTICK_INVALID_ARGUMENT", show("sideways").code)
    assertEquals("JOYSTICK_INVALID_ARGUMENT", show("in-app", color = "not-a-colour").code)
    assertEquals("JOYSTICK_INVALID_ARGUMENT", show("in-app", color = null).code)
    assertEquals("JOYSTICK_INVALID_ARGUMENT", show("in-app", position = JavaOnlyArray.of(1.0)).code)
    ShadowSettings.setCanDrawOverlays(false)
    // Switching to overlay without overlay permission fails as an operation error, not an argument
    // error.
    assertEquals("JOYSTICK_OPERATION_FAILED", JsPromise().also { joystick.setKind("overlay", it); JsApp.idle() }.code)
  }

  @Test
  fun viewGesturesAreSavedAndRestoredAndCloseEnds() {
    start()
    show("in-app")
    touch(165f to 15f, 205f to 45f, 205f to 45f) // drag by (40, 30) from (10, 20)
    touch(165f to 164f, 201f to 200f, 201f to 200f) // resize to 1.2
    touch(195f to 252f, 195f to 252f) // slider's right end at scale 1.2
    touch(18f to 197f, 18f to 197f) // collapse
    touch(18f to 18f, 18f to 18f) // close
    assertNull(view())
    // Closing removes the window and emits an ended event whose reason is closed.
    assertTrue(ended().last().contains("reason=closed"))

    // With no position given, show restores what the closed view saved: the window at (10 + 40, 20
    // + 30) = (50, 50), scale 1.2, the 30 m/s set by the slider's right end, and the collapsed
    // state.
    show("in-app", position = null)
    val view = view()!!
    val params = view.layoutParams as WindowManager.LayoutParams
    assertEquals(50 to 50, params.x to params.y)
    assertEquals(1.2f, view.joystickScale, 0.001f)
    assertEquals(30.0, view.speedMetresPerSecond, 0.0)
    assertTrue(view.collapsed)
  }

  @Test
  fun stickMovesTheLocationAndTaskRemovalOrLostPermissionEnds() {
    // The engine and the runtime are process-wide: the runtime must write to this test's device.
    MovementEngineModuleTest().resetEngine()
    start()
    // The engine needs fine location permission and the mock-location app op allowed for this app
    // before it can start.
    shadowOf(JsApp.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(activity.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
    val engine = JsApp.module<MovementEngineModule>("MovementEngine")
    val started = JsPromise()
    // The start point is passed as [longitude, latitude], the same order MovementCoordinate takes.
    engine.startJoystick(JavaOnlyArray.of(13.4, 52.5), 0.0, started)
    // startJoystick settles from the engine's side, so the clock keeps advancing until it does.
    while (!started.settled) run(100)
    assertNull(started.code)
    show("in-app")
    // The location that reached the device's location provider.
    fun coordinate() = JsApp.application.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!
      .let { MovementCoordinate(it.longitude, it.latitude) }
    val origin = MovementCoordinate(13.4, 52.5)

    // The down point serves as the stick's centre; moving 69.5 px straight up from it reaches the
    // north edge.
    event(MotionEvent.ACTION_DOWN, 90f, 89.5f)
    event(MotionEvent.ACTION_MOVE, 90f, 20f) // held at the north edge: bearing locked
    run(1000)
    val north = coordinate()
    assertTrue(north.latitude > origin.latitude)
    // Moving due north changes only latitude, so longitude stays within 1e-9 of the origin.
    assertEquals(origin.longitude, north.longitude, 1e-9)
    event(MotionEvent.ACTION_UP, 90f, 20f) // released locked: auto-forward north
    // 160 is 70 px right of the centre, at the east edge.
    event(MotionEvent.ACTION_DOWN, 160f, 89.5f) // held at the east edge: auto-forward east
    run(1500)
    event(MotionEvent.ACTION_UP, 160f, 89.5f)
    val east = coordinate()
    assertTrue(east.longitude > north.longitude)
    // With the map turned 90 degrees, the stick's east becomes a south heading, so latitude falls
    // while auto-forward continues.
    engine.setJoystickMapBearing(90.0) // east on the rotated map is south
    run(1000)
    assertTrue(coordinate().latitude < east.latitude)
    touch(90f to 89.5f, 90f to 89.5f) // a tap stops auto-forward
    // Polls for up to 30 steps until the snapshot shows the joystick has stopped, then checks the
    // location stays put for another 500 ms.
    repeat(30) { if (MovementEngine.getSnapshot().joystick!!.isMoving) run(100) }
    val stopped = coordinate()
    run(500)
    assertEquals(stopped, coordinate())

    // onTaskRemoved on a newly created service ends the session and clears the engine's joystick
    // state.
    Robolectric.buildService(MovementEngineService::class.java).create().get().onTaskRemoved(null)
    JsApp.idle()
    assertTrue(ended().last().contains("reason=task-removed"))
    assertNull(MovementEngine.getSnapshot().joystick)

    show("overlay")
    ShadowSettings.setCanDrawOverlays(false)
    // Relaunching without overlay permission makes the app remove the overlay joystick and report
    // that the permission was lost.
    JsApp.launch()
    assertNull(view())
    assertTrue(ended().last().contains("reason=overlay-permission-lost"))
  }

  @Test
  fun trackerDeadZoneLockAndRelease() {
    // 500 is the hold timeout in ms: a down at 100 gives holdTimeoutAtMs 600 in the next test.
    val tracker = JoystickTracker(500)
    // A down 5 px from the centre gives manual mode with no bearing yet.
    tracker.onTouchDown(5f, 0f, 51f, 0, 8f)
    assertEquals(JoystickState(ControlMode.MANUAL, null), tracker.state)
    // 30 px east gives bearing 90, so bearings run clockwise from north and negative y is north.
    tracker.onTouchMove(30f, 0f, 51f, 10)
    assertEquals(90.0, tracker.state.bearingDegrees!!, 0.001)
    assertFalse(tracker.bearingLocked)
    tracker.onTouchUp(20)
    assertEquals(JoystickState.IDLE, tracker.state)

    // Going down 60 px up, past the 51 radius, locks the bearing. Easing back to 45 of 51 (about
    // 0.88) keeps the lock; 30 (about 0.59) drops it.
    tracker.onTouchDown(0f, -60f, 51f, 100, 8f)
    assertTrue(tracker.bearingLocked)
    tracker.onTouchMove(0f, -45f, 51f, 110)
    assertTrue(tracker.bearingLocked)
    tracker.onTouchMove(0f, -30f, 51f, 120)
    assertFalse(tracker.bearingLocked)
    tracker.onTouchMove(-60f, 0f, 51f, 130)
    tracker.onTouchUp(140)
    // The move west to the edge locked the bearing again, so the release leaves auto-forward at
    // 270.
    assertEquals(JoystickState(ControlMode.AUTO_FORWARD, 270.0), tracker.state)
    // The -60 offset is clamped to the 51 radius, so vectorX is -51.
    assertEquals(-51f, tracker.vectorX, 0.001f)
  }

  @Test
  fun trackerHoldSteersAndTapStopsAutoForward() {
    val tracker = JoystickTracker(500)
    tracker.onTouchDown(0f, -60f, 51f, 0, 8f)
    tracker.onTouchUp(10)
    // During auto-forward, a down off the centre returns false and arms a hold timeout at 100 +
    // 500 = 600 ms. The timeout fires only at or after 600.
    assertFalse(tracker.onTouchDown(50f, 0f, 51f, 100, 8f))
    assertEquals(600L, tracker.holdTimeoutAtMs)
    assertFalse(tracker.onHoldTimeout(599))
    assertTrue(tracker.onHoldTimeout(600))
    tracker.onTouchUp(700)
    // Holding east steered auto-forward to 90.
    assertEquals(JoystickState(ControlMode.AUTO_FORWARD, 90.0), tracker.state)

    tracker.onTouchDown(0f, 0f, 51f, 1000, 8f)
    tracker.onTouchMove(30f, 0f, 51f, 1010) // moved off the hold spot, short of 0.8: manual
    assertEquals(ControlMode.MANUAL, tracker.state.mode)
    tracker.onTouchUp(1020)

    tracker.onTouchDown(0f, -60f, 51f, 2000, 8f)
    tracker.onTouchUp(2010)
    tracker.onTouchDown(2f, 2f, 51f, 3000, 8f)
    // A short tap near the centre (2 px off, 100 ms) during auto-forward returns true and stops
    // it.
    assertTrue(tracker.onTouchUp(3100))
    assertEquals(JoystickState.IDLE, tracker.state)
  }
}
