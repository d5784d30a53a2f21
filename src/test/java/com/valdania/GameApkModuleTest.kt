/*
 * Covers the GameApk native module through JsApp, using the promise helpers from
 * AppUpdateModuleTest. Installed packages and battery-optimization answers come from the shadowed
 * PackageManager and PowerManager. Download state is driven as in the app update tests, by setting
 * the status of the shadowed request found through GameApkStore's stored id. The module allows one
 * download at a time and drops its record once a download fails, is cancelled, cannot be parsed or
 * is stored incomplete.
 */
package com.valdania

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.valdania.AppUpdateModuleTest.Companion.call
import com.valdania.AppUpdateModuleTest.Companion.state
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameApkModuleTest {
  private val activity = JsApp.launch().get()
  private val games = JsApp.module<GameApkModule>("GameApk")

  @Test
  fun installedGamesAndBatteryStateAreReported() {
    shadowOf(activity.packageManager).installPackage(
        PackageInfo().apply {
          packageName = POKEMON_GO
          versionName = "0.300.0"
        },
    )
    // Results follow the order of the requested list, so index 0 is the installed package and
    // index 1 the one never installed.
    val reported = call { games.getInstalledGames(JavaOnlyArray.of(POKEMON_GO, MONSTER_HUNTER), it) }
    val list = reported.value as ReadableArray
    assertTrue(list.getMap(0).getBoolean("installed"))
    assertEquals("0.300.0", list.getMap(0).getString("versionName"))
    assertFalse(list.getMap(1).getBoolean("installed"))
    // A package outside the module's supported set rejects the whole call instead of being
    // reported as not installed.
    assertEquals(
        "GAME_PACKAGE_UNSUPPORTED",
        call { games.getInstalledGames(JavaOnlyArray.of("com.example.other"), it) }.code,
    )

    val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(power).setIgnoringBatteryOptimizations(POKEMON_GO, true)
    assertEquals(true, call { games.isIgnoringBatteryOptimizations(POKEMON_GO, it) }.value)
  }

  @Test
  fun oneDownloadAtATimeFollowsDownloadManagerUntilCancelled() {
    assertEquals("pending", state(start(POKEMON_GO)))
    assertEquals("running", state(getStateWith(DownloadManager.STATUS_RUNNING)))
    // While the first download is running, a second start is rejected as busy.
    assertEquals("GAME_DOWNLOAD_BUSY", start(MONSTER_HUNTER).code)
    assertEquals("failed", state(getStateWith(DownloadManager.STATUS_FAILED)))
    assertEquals("idle", state(call(games::getDownloadState)))

    // The failure freed the slot, so this start succeeds and can then be cancelled.
    start(MONSTER_HUNTER)
    call(games::cancelDownload)
    assertEquals(0, shadowOf(downloads()).requestCount)
    assertEquals("idle", state(call(games::getDownloadState)))
  }

  @Test
  fun downloadThatIsNotAnApkIsNotInstalledAndDropped() {
    start(POKEMON_GO)
    // The recorded file is overwritten with text, so parsing it as an APK must fail.
    File(record().filePath).writeText("not an apk")
    getStateWith(DownloadManager.STATUS_SUCCESSFUL)
    val promise = JsPromise()
    // installDownloadedApk may settle after it returns, so the promise is polled for up to 10
    // seconds.
    games.installDownloadedApk(promise)
    val deadline = System.currentTimeMillis() + 10_000
    while (!promise.settled && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals("GAME_APK_PARSE_FAILED", promise.code)
    assertEquals("idle", state(call(games::getDownloadState)))
  }

  @Test
  fun uninstallAndAppSettingsStartTheirScreens() {
    call { games.uninstallGame(POKEMON_GO, it) }
    val uninstall = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_DELETE, uninstall.action)
    // package: URIs name the target app for both the uninstall screen and its settings page.
    assertEquals("package:$POKEMON_GO", uninstall.dataString)
    call { games.openAppSettings(POKEMON_GO, it) }
    val settings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    assertEquals("package:$POKEMON_GO", settings.dataString)
  }

  @Test
  fun invalidStoredRecordIsClearedAndReportedIdle() {
    val preferences = JsApp.application.getSharedPreferences("game-apk", Context.MODE_PRIVATE)
    // A record holding only the id is invalid. Unlike AppUpdate, which rejects it, this module
    // clears the key and reports idle.
    preferences.edit().putLong("download-id", 4L).commit()
    assertEquals("idle", state(call(games::getDownloadState)))
    assertFalse(preferences.contains("download-id"))
  }

  private fun start(packageName: String) =
      call { games.startDownload(packageName, "0.301.0", "https://downloads.example/g.apk", "Game", it) }

  private fun getStateWith(status: Int): JsPromise {
    shadowOf(shadowOf(downloads()).getRequest(record().downloadId)).status = status
    return call(games::getDownloadState)
  }

  private fun record() = GameApkStore(JsApp.application).loadRecord()!!

  private fun downloads() =
      JsApp.application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  private companion object {
    const val POKEMON_GO = "com.nianticlabs.pokemongo"
    const val MONSTER_HUNTER = "com.nianticlabs.monsterhunter"
  }
}
