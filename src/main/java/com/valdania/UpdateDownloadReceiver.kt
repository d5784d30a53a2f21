/*
 * Handles DownloadManager broadcasts for the update recorded by AppUpdateStore, and ignores them
 * when no record exists or it cannot be read. A completed download that matches the recorded id is
 * only logged. A click on its notification brings MainActivity forward.
 */
package com.valdania

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class UpdateDownloadReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Log and stop when the update metadata cannot be read.
    val pendingUpdate = try {
      AppUpdateStore(context.applicationContext).loadRecord()
    } catch (error: ErrorCodeException) {
      Log.e(TAG, "Unable to read update metadata for download broadcast.", error)
      return
    }

    if (pendingUpdate == null) {
      return
    }

    when (intent.action) {
      DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        if (downloadId == pendingUpdate.downloadId) {
          Log.i(TAG, "Update download completed; downloadId=$downloadId")
        }
      }

      DownloadManager.ACTION_NOTIFICATION_CLICKED -> {
        val downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
          ?: LongArray(0)
        if (pendingUpdate.downloadId in downloadIds) {
          val launchIntent =
            Intent(context, MainActivity::class.java).addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
          context.startActivity(launchIntent)
        }
      }
    }
  }

  companion object {
    private const val TAG = "UpdateDownloadReceiver"
  }
}
