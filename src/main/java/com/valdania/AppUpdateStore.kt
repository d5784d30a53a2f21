/*
 * Keeps one pending app-update download in a private SharedPreferences file. saveRecord replaces
 * every key, loadRecord rebuilds the record or reports that there is none, and clearRecord drops
 * it. Each write commits synchronously and throws an ErrorCodeException if the commit fails.
 */
package com.valdania

import android.content.Context

class AppUpdateStore(context: Context) {
    private val preferences = context.getSharedPreferences("app-update", Context.MODE_PRIVATE)

    fun clearRecord() {
        if (!preferences.edit().clear().commit()) {
            throw ErrorCodeException(
                "UPDATE_STATE_CLEAR_FAILED",
                "Unable to clear update download metadata."
            )
        }
    }

    fun loadRecord(): AppUpdateRecord? {
        // The download id marks whether a record exists; without it the store is empty and null is
        // returned.
        if (!preferences.contains("download-id")) {
            return null
        }

        val downloadId = preferences.getLong("download-id", -1L)
        val apkUrl = preferences.getString("apk-url", null)
        val filePath = preferences.getString("file-path", null)
        val versionName = preferences.getString("version-name", null)
        // A negative stored id such as -1, or a blank required string, makes this throw rather
        // than clear the store. These checks also let Kotlin treat the strings as non-null below.
        if (
            downloadId < 0 ||
            apkUrl.isNullOrBlank() ||
            filePath.isNullOrBlank() ||
            versionName.isNullOrBlank()
        ) {
            throw ErrorCodeException(
                "UPDATE_STATE_INVALID",
                "Stored update download metadata is incomplete or invalid."
            )
        }

        return AppUpdateRecord(
            apkUrl = apkUrl,
            downloadId = downloadId,
            filePath = filePath,
            releaseNotesUrl = preferences.getString("release-notes-url", null),
            versionName = versionName
        )
    }

    fun saveRecord(record: AppUpdateRecord) {
        // Clearing first leaves no keys from an earlier record, and a null releaseNotesUrl removes
        // that key, so it loads back as null.
        val didSave = preferences.edit()
            .clear()
            .putString("apk-url", record.apkUrl)
            .putLong("download-id", record.downloadId)
            .putString("file-path", record.filePath)
            .putString("release-notes-url", record.releaseNotesUrl)
            .putString("version-name", record.versionName)
            .commit()
        if (!didSave) {
            throw ErrorCodeException(
                "UPDATE_STATE_WRITE_FAILED",
                "Unable to persist update download metadata."
            )
        }
    }
}
