/*
 * Accepts structured diagnostic entries from JavaScript, checks them against fixed allowlists and
 * size limits, and appends warn and error entries as single text lines to daily files under the
 * app's external files directory. Validation runs on the calling thread, so bad input is rejected
 * at once. Directory creation, appends, renames and pruning all run on one background thread, so
 * file operations never overlap. Each file begins with a device metadata header line. A file is
 * rotated when an append would push it past 2 MiB, and only the five most recently modified log
 * files are kept.
 */
package com.valdania

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class LocalLogModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * A single thread runs appends, renames and deletions in the order the requests arrived, so two
   * writes never race on the same file.
   */
  private val writeExecutor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "location-changer-local-log")
  }

  override fun getName(): String = MODULE_NAME

  override fun invalidate() {
    // shutdown stops new tasks from being accepted but lets writes that are already queued finish.
    writeExecutor.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun initialize(promise: Promise) {
    // Queued on the write thread, so any write issued after it finds the directory already
    // created; a failure here rejects only this promise.
    writeExecutor.execute {
      try {
        ensureLogDirectory()
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject(LOG_INITIALIZATION_FAILED, "Unable to initialize local logs.", error)
      }
    }
  }

  @ReactMethod
  fun write(
    level: String,
    category: String,
    event: String,
    message: String,
    fields: ReadableMap?,
    promise: Promise,
  ) {
    // Invalid input rejects the promise right away with the exception's message and never reaches
    // the queue. Fields are copied into a JSONObject, so the background task never reads the
    // bridge map.
    val sanitizedFields = try {
      validateEntry(level, category, event, message)
      readSafeFields(fields)
    } catch (error: IllegalArgumentException) {
      promise.reject(LOG_INVALID_ENTRY, error.message, error)
      return
    }

    // debug and info entries pass validation but are acknowledged without being stored.
    if (level != "warn" && level != "error") {
      promise.resolve(null)
      return
    }

    writeExecutor.execute {
      try {
        // The entry's timestamp is taken when the task runs, not when write was called.
        appendEntry(createEntry(level, category, event, message, sanitizedFields))
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject(LOG_WRITE_FAILED, "Unable to write local diagnostic log.", error)
      }
    }
  }

  private fun appendEntry(entry: String) {
    // The day comes from the current date, so the first write on a new day starts a new
    // log_<day>.txt file.
    val logDirectory = ensureLogDirectory()
    val day = formatDate(Date())
    val activeFile = File(logDirectory, "$LOG_FILE_PREFIX$day$LOG_FILE_SUFFIX")
    val entryBytes = (entry + "\n").toByteArray(Charsets.UTF_8)

    // The JSON file is renamed before the header check, so activeFile no longer exists at that
    // check and a fresh header is written.
    if (isLegacyJsonLogFile(activeFile)) {
      val archiveFile = File(logDirectory, "$LOG_FILE_PREFIX${day}_legacy_${formatTime(Date())}$LOG_FILE_SUFFIX")
      if (!activeFile.renameTo(archiveFile)) {
        throw IOException("Unable to rotate legacy local log file: ${activeFile.absolutePath}")
      }
    }

    // A header is added only when the file is missing or empty.
    var headerBytes = if (activeFile.exists() && activeFile.length() != 0L) {
      ByteArray(0)
    } else {
      (createFileHeader() + "\n").toByteArray(Charsets.UTF_8)
    }

    // Example: an existing 2,097,000-byte file plus a 200-byte entry exceeds 2,097,152. The file
    // is renamed with a time suffix, and the entry goes into a fresh file that gets its own
    // header.
    if (activeFile.exists() && activeFile.length() + headerBytes.size + entryBytes.size > MAX_FILE_BYTES) {
      val archiveFile = File(logDirectory, "$LOG_FILE_PREFIX${day}_${formatTime(Date())}$LOG_FILE_SUFFIX")
      if (!activeFile.renameTo(archiveFile)) {
        throw IOException("Unable to rotate local log file: ${activeFile.absolutePath}")
      }
      headerBytes = (createFileHeader() + "\n").toByteArray(Charsets.UTF_8)
    }

    // The file is opened in append mode, and header and entry go through one stream, so the header
    // always comes before the file's first entry.
    FileOutputStream(activeFile, true).use { output ->
      if (headerBytes.isNotEmpty()) {
        output.write(headerBytes)
      }
      output.write(entryBytes)
      output.flush()
    }

    // Pruning runs after every append. A failure here rejects the promise even though the entry
    // was already written.
    removeExpiredLogFiles(logDirectory)
  }

  private fun createEntry(
    level: String,
    category: String,
    event: String,
    message: String,
    fields: JSONObject,
  ): String {
    // Keys are sorted, so a given set of fields always renders in the same order. Numbers are
    // stored as doubles, so attempt 2 renders as attempt:2.0, and a null field renders as null.
    val renderedFields = fields.keys().asSequence().sorted().joinToString("--") { key ->
      "$key:${sanitizeText(fields.get(key).toString())}"
    }
    return buildString {
      append(formatTimestamp(Date()))
      append("==")
      append(level)
      append("==")
      append(category)
      append('.')
      append(event)
      append("==")
      // sanitizeText collapses runs of '=' and '-', so "==" and "--" in the message cannot pass
      // for the separators.
      append(sanitizeText(message))
      if (renderedFields.isNotEmpty()) {
        append("--")
        append(renderedFields)
      }
    }
  }

  private fun createFileHeader(): String {
    // Brand and model go through sanitizeText, so they cannot add separators or line breaks to the
    // header.
    val brand = sanitizeText(Build.BRAND)
    val model = sanitizeText(Build.MODEL)
    return "${formatTimestamp(Date())}==info==app.metadata==brand:$brand--model:$model--api:${Build.VERSION.SDK_INT}--version:${sanitizeText("1.1.5")}--versionCode:13"
  }

  private fun ensureLogDirectory(): File {
    // getExternalFilesDir returns null when shared storage is unavailable. That becomes an
    // IOException and, in turn, a rejected promise.
    val externalRoot = reactContext.getExternalFilesDir(null)
      ?: throw IOException("Application external files directory is unavailable.")
    val logDirectory = File(externalRoot, LOG_DIRECTORY_NAME)
    // mkdirs also creates any missing parents. An existing file at this path is caught by the next
    // check.
    if (!logDirectory.exists() && !logDirectory.mkdirs()) {
      throw IOException("Unable to create local log directory: ${logDirectory.absolutePath}")
    }
    if (!logDirectory.isDirectory) {
      throw IOException("Local log path is not a directory: ${logDirectory.absolutePath}")
    }
    return logDirectory
  }

  /**
   * Each call builds a new SimpleDateFormat because instances are not thread-safe. Dates use the
   * device's default time zone.
   */
  private fun formatDate(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

  /**
   * Millisecond precision keeps two rotations within the same second from getting the same archive
   * name.
   */
  private fun formatTime(date: Date): String =
    SimpleDateFormat("HH-mm-ss-SSS", Locale.US).format(date)

  /**
   * XXX renders the zone offset as +hh:mm, or Z for UTC.
   */
  private fun formatTimestamp(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(date)

  // A log file whose first byte is '{' holds entries in the legacy JSON format.
  private fun isLegacyJsonLogFile(file: File): Boolean =
    file.exists() && file.length() != 0L && FileInputStream(file).use { input -> input.read() == '{'.code }

  /**
   * Returns an empty object for null. The whole entry is rejected at the first key outside
   * SAFE_FIELD_NAMES, a thirteenth key, a non-finite number, a string over 160 characters, or an
   * array or map value.
   */
  private fun readSafeFields(fields: ReadableMap?): JSONObject {
    val output = JSONObject()
    if (fields == null) {
      return output
    }

    var count = 0
    val iterator = fields.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      if (key !in SAFE_FIELD_NAMES) {
        throw IllegalArgumentException("Local log field is not allowed: $key")
      }
      count += 1
      if (count > MAX_FIELD_COUNT) {
        throw IllegalArgumentException("Local log contains too many fields.")
      }

      when (fields.getType(key)) {
        ReadableType.Boolean -> output.put(key, fields.getBoolean(key))
        ReadableType.Number -> {
          val value = fields.getDouble(key)
          if (!value.isFinite()) {
            throw IllegalArgumentException("Local log field $key must be finite.")
          }
          output.put(key, value)
        }
        ReadableType.String -> {
          val value = fields.getString(key)
          if (value == null || value.length > MAX_FIELD_VALUE_LENGTH) {
            throw IllegalArgumentException("Local log field $key is too long.")
          }
          output.put(key, value)
        }
        ReadableType.Null -> output.put(key, JSONObject.NULL)
        else -> throw IllegalArgumentException("Local log field $key has an unsupported type.")
      }
    }

    return output
  }

  private fun removeExpiredLogFiles(logDirectory: File) {
    val logFiles = logDirectory
      .listFiles { file ->
        file.isFile && file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_SUFFIX)
      }
      ?.sortedWith(compareByDescending<File> { it.lastModified() })
      ?: throw IOException("Unable to list local log files: ${logDirectory.absolutePath}")

    // Files are sorted newest first by modification time, so drop keeps the five newest, archives
    // included, since they share the prefix and suffix. Every older file is deleted, and a failed
    // delete throws.
    for (file in logFiles.drop(MAX_LOG_FILE_COUNT)) {
      if (!file.delete()) {
        throw IOException("Unable to remove expired local log file: ${file.absolutePath}")
      }
    }
  }

  /**
   * For example, " a---b\nc " becomes "a-b c". Each run of '=' or '-' is collapsed to one.
   */
  private fun sanitizeText(value: String): String =
    value
      .replace(Regex("=+"), "=")
      .replace(Regex("-+"), "-")
      .replace('\r', ' ')
      .replace('\n', ' ')
      .trim()

  /**
   * event must be 1 to 64 characters of lowercase letters, digits, '_', '.' or '-', and must start
   * with a letter or digit. message must be non-blank and at most 256 characters.
   */
  private fun validateEntry(level: String, category: String, event: String, message: String) {
    if (level !in ALLOWED_LEVELS) {
      throw IllegalArgumentException("Unsupported local log level: $level")
    }
    if (category !in ALLOWED_CATEGORIES) {
      throw IllegalArgumentException("Unsupported local log category: $category")
    }
    if (!SAFE_NAME_PATTERN.matches(event)) {
      throw IllegalArgumentException("Local log event has an invalid format.")
    }
    if (message.isBlank() || message.length > MAX_MESSAGE_LENGTH) {
      throw IllegalArgumentException("Local log message must be non-empty and short.")
    }
  }

  companion object {
    const val MODULE_NAME = "LocalLog"
    private const val LOG_DIRECTORY_NAME = "log"
    private const val LOG_FILE_PREFIX = "log_"
    private const val LOG_FILE_SUFFIX = ".txt"
    /**
     * 2 MiB, which is 2,097,152 bytes.
     */
    private const val MAX_FILE_BYTES = 2L * 1024L * 1024L
    private const val MAX_MESSAGE_LENGTH = 256
    private const val MAX_FIELD_COUNT = 12
    private const val MAX_FIELD_VALUE_LENGTH = 160
    private const val MAX_LOG_FILE_COUNT = 5
    private const val LOG_INITIALIZATION_FAILED = "LOCAL_LOG_INITIALIZATION_FAILED"
    private const val LOG_INVALID_ENTRY = "LOCAL_LOG_INVALID_ENTRY"
    private const val LOG_WRITE_FAILED = "LOCAL_LOG_WRITE_FAILED"
    private val ALLOWED_LEVELS = setOf("debug", "info", "warn", "error")
    private val ALLOWED_CATEGORIES = setOf(
      "analytics",
      "app",
      "database",
      "game",
      "location",
      "map",
      "registration",
      "trial",
      "update",
    )
    private val SAFE_NAME_PATTERN = Regex("[a-z0-9][a-z0-9_.-]{0,63}")
    private val SAFE_FIELD_NAMES = setOf(
      "androidApi",
      "appState",
      "attempt",
      "downloadStatus",
      "errorCode",
      "errorName",
      "eventName",
      "httpStatus",
      "operation",
      "outcome",
      "recoveryAction",
      "result",
      "retryable",
      "sdkCode",
      "screen",
      "status",
    )
  }
}
