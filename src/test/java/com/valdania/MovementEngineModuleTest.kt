package com.valdania

import android.Manifest
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Process
import com.api.location.LocationData
import com.api.location.LocationMode
import com.api.location.LocationRuntime
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSystemClock

/**
 * The MovementEngine module as JS calls it, from the app's start down to Android's mock location
 * provider. The clock is moved by hand; the engine's own ticker thread acts on it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MovementEngineModuleTest.TestProviders::class])
class MovementEngineModuleTest {
  /** The device side of test providers, which Robolectric leaves out: their location becomes the last known. */
  @Implements(LocationManager::class)
  class TestProviders : ShadowLocationManager() {
    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) = setLastKnownLocation(provider, location)
  }

  private val a = JavaOnlyArray.of(10.0, 50.0)
  private val b = JavaOnlyArray.of(10.0, 50.0009) // about 100 m north of a
  private val c = JavaOnlyArray.of(10.0, 50.0135) // about 1.5 km north of a
  private val d = JavaOnlyArray.of(10.0, 50.027)
  private lateinit var engine: MovementEngineModule

  @Before
  fun launch() {
    resetEngine()
    JsApp.application.let { shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) }
    mockLocationApp(AppOpsManager.MODE_ALLOWED)
    JsApp.launch()
    engine = JsApp.module("MovementEngine")
  }

  /** The engine and the runtime are process-wide objects: each test starts them afresh. */
  @After
  fun resetEngine() {
    MovementEngine::class.java.getDeclaredMethod("stopTicker").apply { isAccessible = true }
      .invoke(MovementEngine)
    for (field in MovementEngine::class.java.declaredFields) {
      if (Modifier.isFinal(field.modifiers) || "istener" in field.name || field.name == "tickGeneration") continue
      field.isAccessible = true
      field.set(null, mapOf(Boolean::class.java to false, Int::class.java to 0, Long::class.java to 0L)[field.type])
    }
    for ((name, value) in listOf("controller" to null, "currentLocation" to null, "running" to false, "currentMode" to LocationMode.COMMON)) {
      LocationRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
  }

  @Test
  fun routeMovesTheMockLocationTickByTickToItsEndAndBack() {
    var s = ok { engine.startPath(JavaOnlyArray.of(a, b), route("round-trip", 1, 10.0), it) }
    assertEquals("path", s.getString("activeWriter"))
    assertEquals(50.0, mock().latitude, 1e-9)
    s = passes(5) { it.getDouble("travelledDistanceMetres") > 0 }
    assertEquals(50.0, s.getDouble("travelledDistanceMetres"), 1e-6)
    assertEquals(50.00045, mock().latitude, 1e-6)
    assertEquals("paused", ok { engine.pause(it) }.getString("status"))
    assertEquals("running", ok { engine.resume(it) }.getString("status"))
    assertEquals(20.0, ok { engine.setSpeed(20.0, it) }.getDouble("speedMetresPerSecond"), 0.0)
    // 100 m more passes the far end: the second segment walks back.
    s = passes(5) { it.getInt("loopIndex") == 1 }
    assertEquals(150.0, s.getDouble("travelledDistanceMetres"), 1e-6)
    s = passes(5) { it.getString("status") == "completed" }
    assertEquals("none", s.getString("activeWriter"))
    assertEquals(50.0, mock().latitude, 1e-9)
    waitUntil { JsApp.events().any { it.startsWith("MovementEngineSnapshot") && "status=completed" in it } }
  }

  @Test
  fun oneWayLoopDropsTheRestAtTheEndAndStartsOverAtTheOrigin() {
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 2, 30.0), it) }
    var s = passes(5) { it.getInt("loopIndex") == 1 }
    assertEquals(s.getDouble("loopDistanceMetres"), s.getDouble("travelledDistanceMetres"), 1e-9)
    assertEquals(0.5, s.getDouble("progress"), 1e-9)
    assertEquals(50.0, mock().latitude, 1e-9)
    s = ok { engine.stop(it) }
    assertEquals("stopped", s.getString("status"))
    assertEquals("none", s.getString("activeWriter"))
  }

  @Test
  fun failedWritesPauseTheRouteAtItsLastWrittenPointUntilResumed() {
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 10.0), it) }
    passes(5) { it.getDouble("travelledDistanceMetres") > 0 }
    LocationRuntime.stop(JsApp.application)
    var s = passes(5) { it.getString("status") == "paused" }
    assertEquals(1003, s.getInt("errorSdkCode"))
    assertEquals(50.0, s.getDouble("travelledDistanceMetres"), 1e-6)
    assertEquals(ReadableType.Null, ok { engine.resume(it) }.getType("errorSdkCode"))
    s = passes(1) { it.getDouble("travelledDistanceMetres") > 50.0 }
    assertEquals(60.0, s.getDouble("travelledDistanceMetres"), 1e-6)
  }

  @Test
  fun badArgumentsMissingMovementAndBusyModesReject() {
    assertEquals("MOVEMENT_INVALID_ARGUMENT", call { engine.startPath(JavaOnlyArray(), route("one-way", 1, 5.0), it) }.code)
    assertEquals("MOVEMENT_INVALID_ARGUMENT", call { engine.startPath(JavaOnlyArray.of(a, b), route("sideways", 1, 5.0), it) }.code)
    assertEquals("MOVEMENT_INVALID_STATE", call { engine.pause(it) }.code)
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 5.0), it) }
    assertEquals("MOVEMENT_INVALID_STATE", call { engine.startJump(JavaOnlyArray.of(a, c), jump(), it) }.code)
    assertEquals("MOVEMENT_INVALID_STATE", call { engine.beginLocationOverride(it) }.code)
    // A new route replaces the running one.
    ok { engine.startPath(JavaOnlyArray.of(b, a), route("one-way", 1, 5.0), it) }
    assertEquals(50.0009, mock().latitude, 1e-9)
  }

  @Test
  fun aLostOrReportedGameTurnsTheGameStateToDisconnectedAndStopGameModeEndsIt() {
    // Registers the engine with the runtime; the target app's checks then refuse the game.
    assertEquals("MOVEMENT_LOCATION_FAILED", call { engine.startGameMode("pokemon_go", "1.0", it) }.code)
    val gameMode = MovementEngine::class.java.getDeclaredField("gameMode").apply { isAccessible = true }
    val connected = GameModeState("pokemon_go", ConnectionState.CONNECTED)
    // Behind the checks: the engine drives the game when the runtime reports the game lost.
    gameMode.set(null, connected)
    LocationRuntime::class.java.getDeclaredField("currentMode").apply { isAccessible = true }.set(null, LocationMode.POKEMON_GO)
    LocationRuntime::class.java.getDeclaredMethod("notifyDisconnected", Context::class.java)
      .apply { isAccessible = true }.invoke(LocationRuntime, JsApp.application)
    JsApp.idle()
    assertEquals("disconnected", state().getMap("game")!!.getString("status"))
    gameMode.set(null, connected)
    assertEquals("connected", ok { engine.reportGameDisconnected("monster_hunter", it) }.getMap("game")!!.getString("status"))
    assertEquals("disconnected", ok { engine.reportGameDisconnected("pokemon_go", it) }.getMap("game")!!.getString("status"))
    assertEquals(ReadableType.Null, ok { engine.stopGameMode(it) }.getType("game"))
    assertEquals("MOVEMENT_INVALID_STATE", call { engine.stopGameMode(it) }.code)
  }

  @Test
  fun missingMockLocationGrantRejectsWithTheSdkCode() {
    mockLocationApp(AppOpsManager.MODE_ERRORED)
    val promise = call { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 5.0), it) }
    assertEquals("MOVEMENT_LOCATION_FAILED", promise.code)
    assertEquals(1006, promise.userInfo!!.getInt("sdkCode"))
    assertEquals("none", state().getString("activeWriter"))
  }

  @Test
  fun jumpStepsBothWaysAndLoopsOnceEachCooldownHasPassed() {
    var s = ok { engine.startJump(JavaOnlyArray.of(a, c, d), jump(), it) }
    assertEquals(50.0, mock().latitude, 1e-9)
    assertEquals(0, s.getMap("jump")!!.getInt("cooldownSeconds"))
    s = ok { engine.jumpNext(it) }
    assertEquals(50.0135, mock().latitude, 1e-9)
    assertEquals(1, s.getMap("jump")!!.getInt("position"))
    assertTrue(s.getMap("jump")!!.getInt("cooldownSeconds") in 60..66) // 1.5 km
    s = ok { engine.jumpPrevious(it) }
    assertEquals(50.0, mock().latitude, 1e-9)
    val cooldown = ok { engine.setAutoJumpEnabled(true, it) }.getMap("jump")!!.getInt("cooldownSeconds").toLong()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(cooldown - 1))
    Thread.sleep(1500)
    assertEquals(0, state().getMap("jump")!!.getInt("position"))
    passes(1) { it.getMap("jump")!!.getInt("position") == 1 }
    passes(70) { it.getMap("jump")!!.getInt("position") == 2 }
    assertEquals(50.027, mock().latitude, 1e-9)
    s = passes(70) { it.getString("status") == "completed" }
    assertEquals(5, s.getMap("jump")!!.getInt("jumpCount"))
    // Round trips turn at the far point without writing it twice: a, c, a, c, a.
    s = ok { engine.startJump(JavaOnlyArray.of(a, c), jump("round-trip", 2.0), it) }
    assertEquals(5, s.getMap("jump")!!.getInt("sequenceLength"))
  }

  @Test
  fun fluctuationWalksWithinAFewMetresOfTheStopPoint() {
    ok { engine.setLocationFluctuationEnabled(true, it) }
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 10.0), it) }
    val s = ok { engine.stop(it) }
    assertEquals("fluctuation", s.getString("activeWriter"))
    assertEquals(a, s.getArray("fluctuationCenter"))
    passes(12) { mock().latitude != 50.0 || mock().longitude != 10.0 }
    assertTrue(distanceFromA(mock()) in 0.0..8.0)
  }

  @Test
  fun realisticSpeedVariesTheRouteSpeedWhileOn() {
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 10.0), it) }
    val s = ok { engine.setRealisticSpeedEnabled(true, it) }
    assertTrue(s.getBoolean("realisticSpeedEnabled"))
    assertTrue(s.getDouble("actualSpeedMetresPerSecond").let { it != 10.0 && it in 8.0..12.0 })
    assertEquals(10.0, ok { engine.setRealisticSpeedEnabled(false, it) }.getDouble("actualSpeedMetresPerSecond"), 0.0)
  }

  @Test
  fun overrideBlocksEngineWritesUntilFinished() {
    ok { engine.setLocationFluctuationEnabled(true, it) }
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 10.0), it) }
    ok { engine.stop(it) }
    val s = ok { engine.beginLocationOverride(it) }
    assertEquals("external", s.getString("activeWriter"))
    assertEquals("MOVEMENT_INVALID_STATE", call { engine.startJoystick(null, 5.0, it) }.code)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(13))
    Thread.sleep(1500)
    assertEquals(0.0, distanceFromA(mock()), 0.0)
    LocationRuntime.setLocation(JsApp.application, LocationData(latitude = 50.0009, longitude = 10.0))
    // Fluctuation goes on around the point the override left.
    assertEquals(b, ok { engine.finishLocationOverride(it) }.getArray("fluctuationCenter"))
  }

  @Test
  fun serviceShowsTheNotificationTextOfTheMovementState() {
    ok { engine.startPath(JavaOnlyArray.of(a, b), route("one-way", 1, 10.0), it) }
    val intent = shadowOf(JsApp.application).nextStartedService
    val service = Robolectric.buildService(MovementEngineService::class.java, intent).create().startCommand(0, 1).get()
    assertEquals("Moving along the route", text(shadowOf(service).lastForegroundNotification))
    ok { engine.pause(it) }
    val manager = JsApp.application.getSystemService(NotificationManager::class.java)!!
    assertEquals("Movement paused", text(shadowOf(manager).getNotification(2001)))
  }

  private fun route(direction: String, loops: Int, speed: Double) =
    JavaOnlyMap.of("direction", direction, "loopCount", loops.toDouble(), "speedMetresPerSecond", speed)

  private fun jump(direction: String = "one-way", loops: Double = 1.0) =
    JavaOnlyMap.of("direction", direction, "loopCount", loops, "startsAtFirstPoint", true, "autoJumpEnabled", false, "origin", null)

  private fun mockLocationApp(mode: Int) {
    val app = JsApp.application
    shadowOf(app.getSystemService(AppOpsManager::class.java))
      .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)
  }

  private fun mock(): Location =
    JsApp.application.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)!!

  private fun distanceFromA(location: Location): Double =
    FloatArray(1).also { Location.distanceBetween(50.0, 10.0, location.latitude, location.longitude, it) }[0].toDouble()

  private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  private fun call(action: (Promise) -> Unit): JsPromise =
    JsPromise().also { promise ->
      action(promise)
      waitUntil { promise.settled }
    }

  private fun ok(action: (Promise) -> Unit): ReadableMap =
    call(action).run {
      assertNull(message, code)
      value as ReadableMap
    }

  private fun state() = ok { engine.getState(it) }

  /** Lets the clock run for [seconds] and waits until the ticker has acted on it. */
  private fun passes(seconds: Long, until: (ReadableMap) -> Boolean): ReadableMap {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
    var s = state()
    waitUntil { state().also { s = it }.let(until) }
    return s
  }

  private fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      assertTrue("Timed out", System.currentTimeMillis() < deadline)
      Thread.sleep(20)
    }
  }
}
