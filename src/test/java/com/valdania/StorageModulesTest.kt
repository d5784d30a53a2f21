/*
 * Exercises the LocalLog, RegistrationStorage and GpxFile modules through JsApp under Robolectric,
 * and checks the files, preferences and picker intents they leave behind. LocalLog writes to dated
 * files under a "log" folder in the app's external files directory, which the tests locate by
 * today's date. GpxFile is driven by playing the system document picker: the test takes the
 * started intent and feeds back a content URI whose streams are registered on the shadow resolver.
 */
package com.valdania

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.valdania.testing.AndroidKeyStoreProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11-13: LocalLog, RegistrationStorage and GpxFile, called as the JS app calls them. */
@RunWith(RobolectricTestRunner::class)
class StorageModulesTest {
  /** LocalLog and GpxFile settle their promises on their own I/O threads. */
  private fun JsPromise.await(): JsPromise {
    // Polls every 5 ms for up to 5 s, then fails the test instead of hanging if the promise is
    // still unsettled.
    val deadline = System.currentTimeMillis() + 5_000
    while (!settled && System.currentTimeMillis() < deadline) Thread.sleep(5)
    assertTrue("promise never settled", settled)
    return this
  }

  private val logDirectory get() = File(JsApp.application.getExternalFilesDir(null), "log")

  /**
   * The file name uses the current date in yyyy-MM-dd with US digits, which must match the name
   * the module writes.
   */
  private val todayFile get() =
    File(logDirectory, "log_${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}.txt")

  /**
   * Writes with "app" and "start" as the second and third arguments, waits, and fails with the
   * promise's message if an error code came back.
   */
  private fun LocalLogModule.writeOk(level: String, message: String, fields: JavaOnlyMap? = null) {
    val promise = JsPromise().also { write(level, "app", "start", message, fields, it) }.await()
    assertNull(promise.message, promise.code)
  }

  @Test
  fun localLogWritesWarnAndErrorLinesUnderAHeader() {
    JsApp.launch()
    val log = JsApp.module<LocalLogModule>("LocalLog")
    assertNull(JsPromise().also { log.initialize(it) }.await().code)
    // Only the warn and error entries are kept; the info one is dropped. The first line is a
    // header tagged info under app.metadata. In the warn line, "--" in the message collapses to
    // "-" and the newline becomes a space. Fields follow as "--key:value", attempt before screen,
    // with 2.0 kept as a Double.
    log.writeOk("warn", "Map--ready\nnow", JavaOnlyMap.of("screen", "map", "attempt", 2.0))
    log.writeOk("info", "Not kept")
    log.writeOk("error", "Failed")
    val lines = todayFile.readLines()
    assertEquals(3, lines.size)
    assertTrue(lines[0], lines[0].contains("==info==app.metadata==brand:"))
    assertTrue(lines[1], lines[1].endsWith("==warn==app.start==Map-ready now--attempt:2.0--screen:map"))
    assertTrue(lines[2], lines[2].endsWith("==error==app.start==Failed"))

    val invalid = "LOCAL_LOG_INVALID_ENTRY"
    // The rejected entries are an unknown level, "ui" in place of "app", "Start up" in place of
    // "start", and a field named password, which is refused even at debug level.
    assertEquals(invalid, JsPromise().also { log.write("trace", "app", "start", "x", null, it) }.code)
    assertEquals(invalid, JsPromise().also { log.write("warn", "ui", "start", "x", null, it) }.code)
    assertEquals(invalid, JsPromise().also { log.write("warn", "app", "Start up", "x", null, it) }.code)
    val secret = JavaOnlyMap.of("password", "hunter2")
    assertEquals(invalid, JsPromise().also { log.write("debug", "app", "start", "x", secret, it) }.code)
  }

  @Test
  fun localLogRotatesLegacyAndFullFilesAndKeepsFive() {
    JsApp.launch()
    val log = JsApp.module<LocalLogModule>("LocalLog")
    logDirectory.mkdirs()
    // Six older files get modification times one day apart, so their age order is known. After the
    // next write only the three newest remain beside the legacy file and today's file, five files
    // in all.
    val old = (1..6).map { day ->
      File(logDirectory, "log_2020-01-0$day.txt").apply {
        writeText("old\n")
        setLastModified(day * 86_400_000L)
      }
    }
    // A JSON line in today's file marks the older format. The next write must move the file, byte
    // for byte, to a name containing _legacy_ and start a fresh file with the metadata header.
    todayFile.writeText("{\"level\":\"warn\"}\n")

    log.writeOk("warn", "After legacy")
    val legacy = logDirectory.listFiles()!!.single { "_legacy_" in it.name }
    assertEquals("{\"level\":\"warn\"}\n", legacy.readText())
    assertTrue(todayFile.readLines()[0].contains("app.metadata"))
    assertEquals(
      (old.takeLast(3).map { it.name } + legacy.name + todayFile.name).sorted(),
      logDirectory.list()!!.sorted(),
    )

    // Pads today's file to 10 bytes short of 2 MiB (2 * 1024 * 1024 = 2,097,152 bytes), so the
    // next line cannot fit. The write then moves the full file aside and starts a new one holding
    // the header and that line.
    todayFile.appendBytes(ByteArray(2 * 1024 * 1024 - todayFile.length().toInt() - 10) { 'x'.code.toByte() })
    log.writeOk("warn", "After rotation")
    val lines = todayFile.readLines()
    assertEquals(2, lines.size)
    assertTrue(lines[1].endsWith("After rotation"))
    // The rotated file is the one besides the legacy file that exceeds 2,000,000 bytes. It keeps
    // the earlier "After legacy" line, and pruning again leaves five files.
    val full = logDirectory.listFiles()!!.single { it != legacy && it.length() > 2_000_000 }
    assertTrue(full.readText().contains("After legacy"))
    assertEquals(5, logDirectory.list()!!.size)
  }

  @Test
  fun registrationStorageKeepsTheRegistrationEncrypted() {
    AndroidKeyStoreProvider.install()
    JsApp.launch()
    val storage = JsApp.module<RegistrationStorageModule>("RegistrationStorage")
    val registration = "{\"code\":\"A1B2\"}"
    assertNull(JsPromise().also { storage.saveRegistration(registration, it) }.code)
    // The raw preference must not contain the code A1B2 in plain text, while getRegistration still
    // returns the original JSON.
    val stored = JsApp.application.getSharedPreferences("registration-storage", Context.MODE_PRIVATE)
      .getString("registration", null)!!
    assertFalse(stored.contains("A1B2"))
    assertEquals(registration, JsPromise().also { storage.getRegistration(it) }.value)

    assertNull(JsPromise().also { storage.clearRegistration(it) }.code)
    val cleared = JsPromise().also { storage.getRegistration(it) }
    // After clearing, the read resolves with null and no error instead of rejecting.
    assertTrue(cleared.settled && cleared.value == null && cleared.code == null)
    // A blank registration is refused with the write-failed code.
    assertEquals(
      "REGISTRATION_STORAGE_WRITE_FAILED",
      JsPromise().also { storage.saveRegistration(" ", it) }.code,
    )
  }

  @Test
  fun gpxFileOpensAndSavesThroughThePicker() {
    val activity = JsApp.launch().get()
    val gpx = JsApp.module<GpxFileModule>("GpxFile")
    val resolver = shadowOf(activity.contentResolver)
    val uri = Uri.parse("content://com.android.externalstorage.documents/document/track.gpx")

    // Answers the pending picker: it checks the started action, delivers RESULT_OK with the URI,
    // then idles so the result is handled.
    fun pick(expectedAction: String, result: Intent = Intent().setData(uri)) {
      val picker = shadowOf(activity).nextStartedActivityForResult
      assertEquals(expectedAction, picker.intent.action)
      shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
      JsApp.idle()
    }

    val open = JsPromise().also { gpx.openFile(16.0, it) }
    // While the open picker is still pending, a save is refused as busy.
    assertEquals("GPX_FILE_PICKER_BUSY", JsPromise().also { gpx.saveFile("a.gpx", "x", it) }.code)
    // The content starts with a UTF-8 byte order mark, which must be stripped. The é checks that
    // the bytes are decoded as UTF-8.
    resolver.registerInputStream(uri, ByteArrayInputStream("\uFEFF<gpx>é</gpx>".toByteArray()))
    pick(Intent.ACTION_OPEN_DOCUMENT)
    assertEquals("<gpx>é</gpx>", (open.await().value as ReadableMap).getString("content"))

    // The first file was exactly 16 bytes (3 for the byte order mark, 5 for <gpx>, 2 for é, 6 for
    // </gpx>) and opened. This 17-byte one is rejected, so 16.0 acts as an inclusive byte limit.
    val tooLarge = JsPromise().also { gpx.openFile(16.0, it) }
    resolver.registerInputStream(uri, ByteArrayInputStream(ByteArray(17)))
    pick(Intent.ACTION_OPEN_DOCUMENT)
    assertEquals("GPX_FILE_TOO_LARGE", tooLarge.await().code)

    val saved = ByteArrayOutputStream()
    resolver.registerOutputStream(uri, saved)
    // The save resolves true and writes the text as UTF-8, with ü taking two bytes.
    val save = JsPromise().also { gpx.saveFile("track.gpx", "<gpx>ü</gpx>", it) }
    pick(Intent.ACTION_CREATE_DOCUMENT)
    assertEquals(true, save.await().value)
    assertEquals("<gpx>ü</gpx>", saved.toString("UTF-8"))
  }
}
