/*
 * Robolectric tests that reach the location runtime three ways: through the engine's JS-facing
 * module, directly, and through the game location service. Each test checks the SDK error code
 * that every refusal carries. Before each test the engine is reset and the simulated app
 * relaunched, because the runtime lives for the whole process. Asynchronous module calls go
 * through call, which hands over a JsPromise and pumps JsApp until it settles. The top-level code
 * helper turns a thrown LocationException into its number so that refusals compare as plain
 * values.
 */
package com.api.location

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.os.Process
import android.view.WindowManager
import com.api.location.argame.ArGame
import com.api.location.argame.ProtocolAppSession
import com.api.location.handers.ArGameLocationHandler
import com.clarkkent.plugin.GamePluginServer
import com.facebook.react.bridge.Promise
import com.valdania.ControlMode
import com.valdania.JoystickState
import com.valdania.JoystickView
import com.valdania.JsApp
import com.valdania.JsPromise
import com.valdania.MovementEngineModule
import com.valdania.MovementEngineModuleTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Game modes and common mode from the app's start, as JS and the game service reach the SDK. */
@RunWith(RobolectricTestRunner::class)
class GameModeTest {
    private val app get() = JsApp.application

    /** The runtime is a process-wide object: each test starts it afresh. */
    @Before
    fun launch() {
        // The reset comes before launch, so the new app does not start from the engine as the
        // previous test left it.
        MovementEngineModuleTest().resetEngine()
        JsApp.launch()
    }

    @Test
    fun startGameModeChecksTheTargetAppAndFallsBack() {
        val engine = JsApp.module<MovementEngineModule>("MovementEngine")
        // Every start asks for target version 1.0, so each assertion below changes only the mode
        // string and the device setup.
        val start = { mode: String -> call { engine.startGameMode(mode, "1.0", it) } }
        // An unrecognised mode string fails with MOVEMENT_INVALID_ARGUMENT and no SDK code is
        // checked.
        assertEquals("MOVEMENT_INVALID_ARGUMENT", start("pokemon").code)
        ShadowSettings.setCanDrawOverlays(false)
        // The overlay refusal wins over the missing game: 1018 comes back even though the game is
        // not installed yet.
        assertEquals(1018, start("pokemon_go").userInfo?.getInt("sdkCode"))
        ShadowSettings.setCanDrawOverlays(true)
        val missing = start("pokemon_go")
        // Once overlays are allowed, the missing game shows as MOVEMENT_LOCATION_FAILED with
        // sdkCode 1011; pairing the two values checks both in one assertion.
        assertEquals("MOVEMENT_LOCATION_FAILED" to 1011, missing.code to missing.userInfo?.getInt("sdkCode"))
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = ArGame.POKEMON_GO.packageName
                versionName = "0.9"
            },
        )
        // With the game installed at 0.9, a request for 1.0 fails with 1012. The request for 0.9
        // below gets past that check and stops at 1013 instead.
        assertEquals(1012, start("pokemon_go").userInfo?.getInt("sdkCode"))
        // The installed app carries no signature of the plug-in's publisher.
        assertEquals(1013, call { engine.startGameMode("pokemon_go", "0.9", it) }.userInfo?.getInt("sdkCode"))
        // Snapshots are matched as text: at least one must show the connecting stage, and after
        // all the failed starts the last one must have no game.
        val snapshots = JsApp.events().filter { it.startsWith("MovementEngineSnapshot") }
        assertTrue(snapshots.any { "connecting" in it })
        assertTrue(snapshots.last().contains("game=null"))
        // Every failed game start leaves the runtime back in common mode.
        assertEquals(LocationMode.COMMON, LocationRuntime.mode)
    }

    @Test
    fun commonModeRefusesWithTheSdkCodes() {
        // Setup is added one condition at a time, so each code matches the state just before it.
        // Without the fine location grant, start fails with 1004; with the grant but location
        // turned off, it fails with 1005.
        assertEquals(1004, code { LocationRuntime.start(app) })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(false)
        assertEquals(1005, code { LocationRuntime.start(app) })
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        // Even with mock location allowed, setLocation before any start fails with 1003.
        assertEquals(1003, code { LocationRuntime.setLocation(app, LocationData(50.0, 10.0)) })
        LocationRuntime.start(app)
        // After start, latitude 91 is outside the -90..90 range and is refused with 1008.
        assertEquals(1008, code { LocationRuntime.setLocation(app, LocationData(91.0, 10.0)) })
    }

    @Test
    fun gameServiceShowsItsNotificationAndItsJoystickMovesTheLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        LocationRuntime.start(app)
        LocationRuntime.setLocation(app, LocationData(50.0, 10.0))
        // Under Robolectric this only queues the Intent; the test builds the service from it and
        // runs onStartCommand itself.
        ArGameLocationService.start(app, ArGame.POKEMON_GO.displayName, true, 100.0)
        val intent: Intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ArGameLocationService::class.java, intent).create().startCommand(0, 1).get()
        val title = shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.title")
        // The foreground notification's title names the game by its display name.
        assertEquals("Driving the location of Pokémon GO", title.toString())
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // single() also asserts that the service added exactly one joystick window.
        val joystick = windowManager.views.filterIsInstance<JoystickView>().single()

        // Angle 90 moves east only: longitude rises, and latitude is still 50 once the stick is
        // idle again.
        joystick.listener!!.onStickValue(JoystickState(ControlMode.MANUAL, 90.0))
        waitUntil { LocationRuntime.location!!.longitude > 10.0 }
        joystick.listener!!.onStickValue(JoystickState.IDLE)
        assertEquals(50.0, LocationRuntime.location!!.latitude, 1e-9)
        // A square stick's full diagonal moves at full speed, not faster.
        val before = LocationRuntime.location!!
        // Both axes at 1.0 is the stick's full diagonal. The expected 10 metres, rather than about
        // 14.1, shows the diagonal is scaled down to unit length.
        LocationRuntime.moveBy(app, 1.0, 1.0, 1.0, 10.0)
        val metres = FloatArray(1).also {
            // distanceBetween writes the metres into the array's first element.
            Location.distanceBetween(before.latitude, before.longitude, LocationRuntime.location!!.latitude, LocationRuntime.location!!.longitude, it)
        }
        assertEquals(10.0f, metres[0], 0.1f)
        ArGameLocationService.stopAll(app)
    }

    @Test
    fun aRefusedStopStillSwitchesToCommonMode() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        mockLocationApp(AppOpsManager.MODE_ALLOWED)
        LocationRuntime.setMode(app, LocationMode.POKEMON_GO)
        // Reads the runtime's private controller by reflection, so the test can plant a session in
        // its game handler.
        val controller = LocationRuntime::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(null) as LocationController
        // The started game's session is answered by another game's plug-in, which refuses its STOP.
        val other = GamePluginServer(ArGame.MONSTER_HUNTER.packageName)
        // This session is started for the other game's package on that plug-in's first-stage port.
        val session = ProtocolAppSession(other.firstStagePort) { _, _ -> null }.apply { start(other.packageName, 2_000) }
        // Setting both session and started gives the mode switch a running session to stop.
        for ((name, value) in listOf("session" to session, "started" to true)) {
            ArGameLocationHandler::class.java.getDeclaredField(name).apply { isAccessible = true }.set(controller.gameHandler, value)
        }
        // The switch throws 1017, yet the next assertion shows the mode changed to common anyway.
        assertEquals(1017, code { LocationRuntime.setMode(app, LocationMode.COMMON) })
        other.stop()
        assertEquals(LocationMode.COMMON, LocationRuntime.mode)
        // Starting and setting a location afterwards shows that common mode still works after the
        // refused stop.
        LocationRuntime.start(app)
        LocationRuntime.setLocation(app, LocationData(50.0, 10.0))
        assertTrue(LocationRuntime.isRunning)
    }

    private fun mockLocationApp(mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    /**
     * Blocks until the promise settles and returns it, so the test can read code and userInfo.
     */
    private fun call(action: (Promise) -> Unit): JsPromise =
        JsPromise().also { promise ->
            action(promise)
            waitUntil { promise.settled }
        }

    private fun waitUntil(condition: () -> Boolean) {
        // A ten-second wall-clock limit is checked before each idle pass, so a condition that
        // never comes true fails with Timed out instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            JsApp.idle()
            Thread.sleep(20)
        }
    }
}

/** The SDK error code that [action] fails with, or null when it succeeds. */
internal fun code(action: () -> Unit): Int? =
    try {
        action()
        // Null stands for success, so when a call that should be refused goes through,
        // assertEquals against a code fails visibly; any exception other than LocationException
        // propagates.
        null
    } catch (error: LocationException) {
        error.code
    }
