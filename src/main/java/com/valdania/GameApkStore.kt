/*
 * Keeps one tracked game APK download in its own private SharedPreferences file, apart from the
 * app-update store. Writes replace every key and commit synchronously, and they throw an
 * ErrorCodeException on failure.
 */
package com.valdania

import android.content.Context

class GameApkStore(context: Context) {
    private val preferences = context.getSharedPreferences("game-apk", Context.MODE_PRIVATE)

    fun clearRecord() {
        if (!preferences.edit().clear().commit()) {
            throw ErrorCodeException(
                "GAME_STATE_CLEAR_FAILED",
                "Unable to clear game download metadata."
            )
        }
    }

    fun loadRecord(): GameApkRecord? {
        if (!preferences.contains("download-id")) {
            return null
        }

        val downloadId = preferences.getLong("download-id", -1L)
        val apkUrl = preferences.getString("apk-url", null)
        val filePath = preferences.getString("file-path", null)
        val packageName = preferences.getString("package-name", null)
        val versionName = preferences.getString("version-name", null)

        // Unlike the app-update store, this store treats incomplete metadata as absent: it wipes
        // the record and returns null. The wipe itself can still throw GAME_STATE_CLEAR_FAILED.
        if (
            downloadId < 0 ||
            apkUrl.isNullOrBlank() ||
            filePath.isNullOrBlank() ||
            packageName.isNullOrBlank() ||
            versionName.isNullOrBlank()
        ) {
            clearRecord()
            return null
        }

        return GameApkRecord(apkUrl, downloadId, filePath, packageName, versionName)
    }

    fun saveRecord(record: GameApkRecord) {
        // All five fields are required, so a later loadRecord gets a complete record back unless
        // the stored id is negative.
        val didSave = preferences.edit()
            .clear()
            .putString("apk-url", record.apkUrl)
            .putLong("download-id", record.downloadId)
            .putString("file-path", record.filePath)
            .putString("package-name", record.packageName)
            .putString("version-name", record.versionName)
            .commit()
        if (!didSave) {
            throw ErrorCodeException(
                "GAME_STATE_WRITE_FAILED",
                "Unable to persist game download metadata."
            )
        }
    }
}
