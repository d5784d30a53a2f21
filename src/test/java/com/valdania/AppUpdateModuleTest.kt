/*
 * Drives the AppUpdate native module as JS would and reads every result from a JsPromise. Download
 * state is steered through the shadowed DownloadManager: the test sets the status of the request
 * whose id the module stored in AppUpdateStore, then calls getDownloadState. Failed downloads and
 * mismatching APKs fall back to idle. Validation and install work on a real APK that aapt builds
 * at the recorded file path, so the host must provide aapt and the framework resources. The
 * companion helpers are shared with GameApkModuleTest.
 */
package com.valdania

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.ReadableMap
import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateModuleTest {
  /**
   * JUnit creates a new instance for each test method, so each test launches its own activity
   * here.
   */
  private val activity = JsApp.launch().get()
  private val update = JsApp.module<AppUpdateModule>("AppUpdate")

  @Test
  fun downloadStateFollowsDownloadManagerUntilCancelled() {
    // Each state is read through getDownloadState after the request's status is set, so the
    // sequence follows DownloadManager. A failed download is reported once and is idle from then
    // on.
    assertEquals("pending", state(call { update.startDownload(URL, "1.2.0", null, it) }))
    assertEquals("running", state(getStateWith(DownloadManager.STATUS_RUNNING)))
    assertEquals("successful", state(getStateWith(DownloadManager.STATUS_SUCCESSFUL)))
    assertEquals("failed", state(getStateWith(DownloadManager.STATUS_FAILED)))
    assertEquals("idle", state(call(update::getDownloadState)))

    call { update.startDownload(URL, "1.2.0", null, it) }
    // Cancelling resolves with no code and removes the request, so the shadowed DownloadManager is
    // left with no requests.
    assertNull(call(update::cancelDownload).code)
    assertEquals(0, shadowOf(downloads()).requestCount)
    assertEquals("idle", state(call(update::getDownloadState)))
  }

  @Test
  fun startDownloadRejectsInsecureUrlAndVersionsNotNewer() {
    // Only https URLs are accepted; the plain http URL is rejected even with a valid version.
    assertEquals(
        "UPDATE_DOWNLOAD_URL_INVALID",
        call { update.startDownload("http://downloads.example/u.apk", "1.2.0", null, it) }.code,
    )
    val codes =
        listOf("1.1.5", "1.1.5.0", "1.1.4.9", "1.2.x", "1.1.10")
            .map { version -> call { update.startDownload(URL, version, null, it) }.code }
    assertEquals(
        listOf(
            "UPDATE_VERSION_NOT_NEWER",
            "UPDATE_VERSION_NOT_NEWER",
            "UPDATE_VERSION_NOT_NEWER",
            "UPDATE_VERSION_NAME_INVALID",
            null,
        ),
        codes,
    )
  }

  @Test
  fun validatedApkInstallsThroughFileProviderOnlyWhenAllowed() {
    // completeDownload builds a real APK at the recorded path and marks the request successful,
    // which validation needs.
    completeDownload("1.2.0", BuildConfig.APPLICATION_ID)
    val validated = call(update::validateDownloadedApk).value as ReadableMap
    assertEquals(BuildConfig.APPLICATION_ID, validated.getString("packageName"))
    assertEquals("1.2.0", validated.getString("versionName"))
    // versionCode arrives as a double because JS numbers are doubles; 10200 is the code written
    // into the built manifest.
    assertEquals(10200.0, validated.getDouble("versionCode"), 0.0)

    // The first install is rejected because the app may not request package installs. The shadow
    // then grants that and registers an installer activity for the APK type, so the VIEW intent
    // resolves.
    assertEquals("UPDATE_INSTALL_PERMISSION_REQUIRED", call(update::installDownloadedApk).code)
    val packageManager = shadowOf(activity.packageManager)
    packageManager.setCanRequestPackageInstalls(true)
    val installer = ComponentName("com.android.packageinstaller", "InstallStart")
    packageManager.addActivityIfNotPresent(installer)
    packageManager.addIntentFilterForActivity(
        installer,
        IntentFilter(Intent.ACTION_VIEW, APK_TYPE).apply { addCategory(Intent.CATEGORY_DEFAULT) },
    )
    assertNull(call(update::installDownloadedApk).code)
    // The started intent points at a FileProvider content URI for the stored file rather than a
    // file path.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(
        "content://com.example.valdania.update-files/updates/location-changer-1.2.0.apk",
        intent.dataString,
    )
    // Comparing the flags exactly shows that read permission is the only flag set.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
  }

  @Test
  fun apkOfAnotherPackageIsRejectedAndDropped() {
    completeDownload("1.3.0", "com.example.other")
    // A package name other than the app's is rejected, and the record is dropped so the state
    // returns to idle.
    assertEquals("UPDATE_APK_PACKAGE_MISMATCH", call(update::validateDownloadedApk).code)
    assertEquals("idle", state(call(update::getDownloadState)))
  }

  @Test
  fun notificationClickOfTheRecordedDownloadOpensMainActivity() {
    call { update.startDownload(URL, "1.2.0", null, it) }
    val application = shadowOf(JsApp.application)
    application.clearNextStartedActivities()
    // A click for an id that is not recorded (the recorded id plus one) comes first and must start
    // nothing. Only the recorded id opens MainActivity, so exactly one activity starts.
    for (id in listOf(recordId() + 1, recordId())) {
      JsApp.application.sendBroadcast(
          Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
              .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, longArrayOf(id)),
      )
      // Idling the main looper lets each broadcast reach its receiver before the next is sent.
      JsApp.idle()
    }
    val started = application.nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    assertNull(application.nextStartedActivity)
  }

  @Test
  fun storedRecordWithOnlyADownloadIdIsReportedInvalid() {
    // Writes a record holding only a download id under the module's preference keys; commit writes
    // synchronously, so the module sees it at once.
    JsApp.application.getSharedPreferences("app-update", Context.MODE_PRIVATE)
        .edit().putLong("download-id", 4L).commit()
    assertEquals("UPDATE_STATE_INVALID", call(update::getDownloadState).code)
  }

  private fun completeDownload(versionName: String, packageName: String) {
    call { update.startDownload(URL, versionName, null, it) }
    // loadRecord is non-null here because startDownload just stored the record; the APK is written
    // to its filePath.
    buildApk(File(AppUpdateStore(JsApp.application).loadRecord()!!.filePath), packageName, versionName)
    getStateWith(DownloadManager.STATUS_SUCCESSFUL)
  }

  private fun getStateWith(status: Int): JsPromise {
    // The outer shadowOf gives the shadowed request, found through the DownloadManager shadow by
    // the stored id, so its status can be set.
    shadowOf(shadowOf(downloads()).getRequest(recordId())).status = status
    return call(update::getDownloadState)
  }

  private fun recordId() = AppUpdateStore(JsApp.application).loadRecord()!!.downloadId

  private fun downloads() =
      JsApp.application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

  companion object {
    private const val URL = "https://downloads.example/valdania.apk"
    const val APK_TYPE = "application/vnd.android.package-archive"

    /**
     * Runs block with a new promise and returns that promise; callers read the result at once,
     * which suits methods that settle before returning.
     */
    fun call(block: (JsPromise) -> Unit): JsPromise = JsPromise().also(block)

    /**
     * A rejected promise has a null value, so the cast throws and the test fails there.
     */
    fun state(promise: JsPromise): String? = (promise.value as ReadableMap).getString("status")

    /** Builds a small APK with the given package and version with aapt, as the download. */
    fun buildApk(output: File, packageName: String, versionName: String) {
      // aapt reads the manifest from disk, so it is written to a new temporary directory.
      val manifest = File(createTempDirectory().toFile(), "AndroidManifest.xml")
      manifest.writeText(
          """<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$packageName" android:versionCode="10200"
            android:versionName="$versionName" />""",
      )
      // -f overwrites the output, -M names the manifest, -I links against the framework resources
      // at a fixed host path, and -F writes the APK.
      val process =
          ProcessBuilder(
                  "aapt", "package", "-f", "-M", manifest.path,
                  "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", output.path,
              )
              .redirectErrorStream(true)
              .start()
      // The output is read fully before waitFor, so a full pipe cannot stall the process. stderr
      // is merged in, so a failing build's messages appear in the check.
      val log = process.inputStream.bufferedReader().readText()
      check(process.waitFor() == 0) { log }
    }
  }
}
