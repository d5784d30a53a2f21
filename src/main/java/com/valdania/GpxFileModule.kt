/*
 * Lets JavaScript read a user-chosen document as text, or write text into a new document, through
 * the system document picker. openFile and saveFile check their arguments, refuse to start while
 * either pending field is set, store the promise in pendingOpen or pendingSave, and launch the
 * picker. onActivityResult later clears that field and passes the chosen Uri to a single
 * background thread that reads or writes it. The stored promise is settled when the picker is
 * cancelled, when launching it fails, or when the read or write finishes.
 */
package com.valdania

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

public class GpxFileModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
  /**
   * One worker thread, so reads and writes run off the calling thread and one after another.
   */
  private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Set only while a picker launched here awaits its result; both openFile and saveFile check
   * these two fields, so at most one picker is outstanding.
   */
  private var pendingOpen: PendingOpen? = null
  private var pendingSave: PendingSave? = null

  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = MODULE_NAME

  override fun invalidate() {
    reactContext.removeActivityEventListener(this)
    // Reads or writes already queued still run; later submissions are refused.
    ioExecutor.shutdown()
    super.invalidate()
  }

  /**
   * Receives every activity result the context dispatches, so the request code selects the pending
   * operation; unknown codes, or results with no pending operation, are ignored.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == SAVE_REQUEST_CODE) {
      val operation = pendingSave ?: return
      // Cleared before the write is queued, so a new picker can open while the write is still
      // running.
      pendingSave = null
      val uri = data?.data
      if (resultCode != Activity.RESULT_OK || uri == null) {
        // A cancelled save picker, or a result with no Uri, resolves false instead of rejecting.
        operation.promise.resolve(false)
        return
      }
      ioExecutor.execute { write(uri, operation) }
      return
    }

    if (requestCode != OPEN_REQUEST_CODE) {
      return
    }

    val operation = pendingOpen ?: return
    pendingOpen = null

    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      operation.promise.resolve(null)
      return
    }

    ioExecutor.execute { read(uri, operation) }
  }

  override fun onNewIntent(intent: Intent) = Unit

  @ReactMethod
  public fun openFile(maxBytes: Double, promise: Promise) {
    // NaN, infinities, zero and negatives are rejected; toLong below truncates a fractional limit,
    // so 2048.9 allows 2048 bytes.
    if (!maxBytes.isFinite() || maxBytes <= 0) {
      promise.reject(
        INVALID_ARGUMENTS_ERROR,
        "GPX file size limit must be positive.",
      )
      return
    }

    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject(ACTIVITY_UNAVAILABLE_ERROR, "No activity is available to pick a file.")
      return
    }
    // A second open or save while either is pending is rejected, rather than overwriting the
    // stored promise and leaving the first unsettled.
    if (pendingOpen != null || pendingSave != null) {
      promise.reject(BUSY_ERROR, "Another file picker is already open.")
      return
    }

    // The picker offers every type; read checks only the size of the chosen file, not its format.
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")

    pendingOpen = PendingOpen(promise, maxBytes.toLong())
    try {
      activity.startActivityForResult(intent, OPEN_REQUEST_CODE)
    } catch (error: ActivityNotFoundException) {
      pendingOpen = null
      promise.reject(
        PICKER_UNAVAILABLE_ERROR,
        "Android does not provide a file picker.",
        error,
      )
    }
  }

  @ReactMethod
  public fun saveFile(fileName: String, content: String, promise: Promise) {
    if (fileName.isBlank()) {
      promise.reject(INVALID_ARGUMENTS_ERROR, "The GPX file name is empty.")
      return
    }

    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject(ACTIVITY_UNAVAILABLE_ERROR, "No activity is available to save a file.")
      return
    }
    if (pendingOpen != null || pendingSave != null) {
      promise.reject(BUSY_ERROR, "Another file picker is already open.")
      return
    }

    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(GPX_MIME_TYPE)
      .putExtra(Intent.EXTRA_TITLE, fileName)
    // EXTRA_INITIAL_URI exists only from API 26; there it starts the picker in the Download folder
    // of the primary external-storage documents provider.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.putExtra(
        DocumentsContract.EXTRA_INITIAL_URI,
        DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, DOWNLOADS_DOCUMENT_ID),
      )
    }

    pendingSave = PendingSave(promise, content)
    try {
      activity.startActivityForResult(intent, SAVE_REQUEST_CODE)
    } catch (error: ActivityNotFoundException) {
      pendingSave = null
      promise.reject(
        PICKER_UNAVAILABLE_ERROR,
        "Android does not provide a save picker.",
        error,
      )
    }
  }

  /**
   * Runs on ioExecutor. Copies the stream in BUFFER_SIZE chunks and stops once the total exceeds
   * maxBytes, so an oversized file is never fully buffered: with maxBytes 100000 and full reads,
   * the first chunk leaves 65536 bytes, and the second brings the total to 131072 and rejects with
   * TOO_LARGE_ERROR. Any exception, including a null stream, rejects with READ_FAILED_ERROR.
   */
  private fun read(uri: Uri, operation: PendingOpen) {
    try {
      val bytes = (
        reactContext.contentResolver.openInputStream(uri)
          ?: throw FileNotFoundException("The file provider did not open $uri.")
        ).use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_SIZE)

        while (true) {
          val count = input.read(buffer)
          if (count < 0) {
            break
          }
          output.write(buffer, 0, count)
          if (output.size() > operation.maxBytes) {
            operation.promise.reject(
              TOO_LARGE_ERROR,
              "The GPX file is larger than ${operation.maxBytes} bytes.",
            )
            // Leaves read itself, not just the lambda; use still closes the stream, and no resolve
            // follows.
            return
          }
        }
        output.toByteArray()
      }

      val result = Arguments.createMap().apply {
        // Decoded as UTF-8, with a leading byte order mark removed from the returned text.
        putString("content", String(bytes, Charsets.UTF_8).removePrefix("\uFEFF"))
      }
      operation.promise.resolve(result)
    } catch (error: Exception) {
      operation.promise.reject(
        READ_FAILED_ERROR,
        "The GPX file could not be read.",
        error,
      )
    }
  }

  /**
   * Runs on ioExecutor. Mode "wt" truncates existing bytes, so a shorter text leaves no old tail.
   * On failure the document the picker created is deleted, any deletion error is attached as
   * suppressed to the original one, and the promise rejects with WRITE_FAILED_ERROR.
   */
  private fun write(uri: Uri, operation: PendingSave) {
    val resolver = reactContext.contentResolver
    try {
      val outputStream = resolver.openOutputStream(uri, "wt")
        ?: throw FileNotFoundException("The file provider did not open $uri.")
      outputStream.use { output ->
        output.write(operation.content.toByteArray(Charsets.UTF_8))
      }
      operation.promise.resolve(true)
    } catch (error: Exception) {
      try {
        DocumentsContract.deleteDocument(resolver, uri)
      } catch (cleanupError: Exception) {
        error.addSuppressed(cleanupError)
      }
      operation.promise.reject(
        WRITE_FAILED_ERROR,
        "The GPX file could not be written.",
        error,
      )
    }
  }

  private class PendingOpen(val promise: Promise, val maxBytes: Long)
  private class PendingSave(val promise: Promise, val content: String)

  public companion object {
    public const val MODULE_NAME: String = "GpxFile"

    private const val ACTIVITY_UNAVAILABLE_ERROR = "GPX_FILE_ACTIVITY_UNAVAILABLE"
    private const val BUFFER_SIZE = 64 * 1024
    private const val BUSY_ERROR = "GPX_FILE_PICKER_BUSY"
    private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"
    private const val DOWNLOADS_DOCUMENT_ID = "primary:Download"
    private const val GPX_MIME_TYPE = "application/octet-stream"
    private const val INVALID_ARGUMENTS_ERROR = "GPX_FILE_INVALID_ARGUMENTS"
    private const val PICKER_UNAVAILABLE_ERROR = "GPX_FILE_PICKER_UNAVAILABLE"
    private const val READ_FAILED_ERROR = "GPX_FILE_READ_FAILED"
    private const val OPEN_REQUEST_CODE = 26_480
    private const val SAVE_REQUEST_CODE = 26_481
    private const val TOO_LARGE_ERROR = "GPX_FILE_TOO_LARGE"
    private const val WRITE_FAILED_ERROR = "GPX_FILE_WRITE_FAILED"
  }
}
