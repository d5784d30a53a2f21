/*
 * Downloads an update APK through Android's DownloadManager, checks it, and hands it to the system
 * installer for a React Native caller. A single AppUpdateRecord kept in AppUpdateStore links every
 * call to one DownloadManager row and one APK file. startDownload checks the request, then reuses
 * or replaces that record. getDownloadState turns the DownloadManager row into a map and cleans up
 * failed, missing or stale downloads. validateDownloadedApk and installDownloadedApk need a
 * successful download, verify it with UpdateVerifier and delete everything if verification fails.
 * Each public method runs inside execute, which resolves or rejects its promise, and
 * removeDownloadAndFile is the one place where the row, the files and the record are cleared
 * together.
 */
package com.valdania

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.IOException

class AppUpdateModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * One DownloadManager row as read by queryDownload, which clamps both byte counts to zero or
     * more.
     */
    private data class SystemDownloadState(
        val bytesDownloaded: Long,
        val reason: Int,
        val status: Int,
        val totalBytes: Long,
    )

    /**
     * Holds at most the one record that every public method loads first; removeDownloadAndFile is
     * what clears it.
     */
    private val store = AppUpdateStore(reactContext.applicationContext)

    companion object {
        const val MODULE_NAME = "AppUpdate"

        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val INSTALL_DIRECTORY_NAME = "update-install"
        private const val UPDATE_DIRECTORY_NAME = "updates"
        /**
         * getDownloadState cleans up after building its map when the status is STATUS_FAILED or
         * outside this set.
         */
        private val SUPPORTED_DOWNLOAD_STATUSES =
            setOf(
                DownloadManager.STATUS_RUNNING,
                DownloadManager.STATUS_PAUSED,
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_FAILED,
                DownloadManager.STATUS_SUCCESSFUL,
            )
    }

    override fun getName(): String =
        MODULE_NAME

    @ReactMethod
    fun startDownload(
        apkUrl: String,
        versionName: String,
        releaseNotesUrl: String?,
        promise: Promise,
    ) {
        execute(promise, "UPDATE_DOWNLOAD_START_FAILED") {
            // The trimmed version is used for checks, the file name and the record; the raw input
            // appears only in error messages.
            val normalizedVersionName = versionName.trim()
            val uri = Uri.parse(apkUrl.trim())
            if (uri.scheme != "https" || uri.host.isNullOrBlank()) {
                throw ErrorCodeException(
                    "UPDATE_DOWNLOAD_URL_INVALID",
                    "Update APK URL must be a valid HTTPS URL, received $apkUrl.",
                )
            }
            if (!UpdateVerifier.isValidVersionName(normalizedVersionName)) {
                throw ErrorCodeException(
                    "UPDATE_VERSION_NAME_INVALID",
                    "Update versionName must contain dot-separated numbers, received $versionName.",
                )
            }
            // A result of zero or less from compareVersionNames rejects the request, so a version
            // equal to "1.1.5" is refused as well as an older one.
            if (
                UpdateVerifier.compareVersionNames(
                    normalizedVersionName,
                    "1.1.5",
                ) <= 0
            ) {
                throw ErrorCodeException(
                    "UPDATE_VERSION_NOT_NEWER",
                    "Requested versionName $normalizedVersionName is not newer than installed " +
                        "1.1.5.",
                )
            }

            // The existing download is kept only if the version, the normalized URL and a live,
            // non-failed row all match; then only releaseNotesUrl changes and nothing is enqueued.
            // In every other case the old row, files and record are removed first, and if that
            // removal throws, no new download starts.
            store.loadRecord()?.let { existing ->
                val state = queryDownload(existing)
                if (
                    existing.versionName == normalizedVersionName &&
                    existing.apkUrl == uri.toString() &&
                    state != null &&
                    state.status != DownloadManager.STATUS_FAILED
                ) {
                    val updated = existing.copy(releaseNotesUrl = releaseNotesUrl)
                    store.saveRecord(updated)
                    return@execute createDownloadStateMap(updated, state)
                }

                removeDownloadAndFile(existing)
            }

            // A file left at this path without a matching record is deleted, so the new download
            // gets a fresh file at the same path.
            val apkFile = getUpdateApkFile(normalizedVersionName)
            if (apkFile.exists() && !apkFile.delete()) {
                throw ErrorCodeException(
                    "UPDATE_APK_DELETE_FAILED",
                    "Unable to delete existing update APK at ${apkFile.absolutePath}.",
                )
            }

            // Downloads are allowed on metered and roaming networks, and the notification stays
            // visible after the download completes.
            val request =
                DownloadManager.Request(uri)
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true)
                    .setDescription("Downloading $normalizedVersionName")
                    .setDestinationUri(Uri.fromFile(apkFile))
                    .setMimeType(APK_MIME_TYPE)
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    .setTitle("$applicationName $normalizedVersionName")
            // The id returned here, once stored in the record, is the only link that later calls
            // use to find this DownloadManager row.
            val downloadId = downloadManager.enqueue(request)
            val record =
                AppUpdateRecord(
                    apkUrl = uri.toString(),
                    downloadId = downloadId,
                    filePath = apkFile.absolutePath,
                    releaseNotesUrl = releaseNotesUrl,
                    versionName = normalizedVersionName,
                )
            // If the record cannot be saved, the enqueued download and its file are removed so no
            // untracked download is left behind. The original exception then reaches execute.
            try {
                store.saveRecord(record)
            } catch (exception: Exception) {
                downloadManager.remove(downloadId)
                apkFile.delete()
                throw exception
            }

            // Reports "pending" with zero bytes right away, without querying DownloadManager.
            createPendingDownloadStateMap(record)
        }
    }

    @ReactMethod
    fun getDownloadState(promise: Promise) {
        execute(promise, "UPDATE_DOWNLOAD_STATE_FAILED") {
            // No record means the state is idle. A recorded version that is no longer above
            // "1.1.5" is removed and also reported as idle.
            val record = store.loadRecord() ?: return@execute createIdleDownloadStateMap()
            if (
                UpdateVerifier.compareVersionNames(
                    record.versionName,
                    "1.1.5",
                ) <= 0
            ) {
                removeDownloadAndFile(record)
                return@execute createIdleDownloadStateMap()
            }

            val state = queryDownload(record)
            // The row is gone, so the reply is "failed" with ERROR_UNKNOWN. The map is built from
            // the local record, so the candidate is still reported after the stored record is
            // cleared.
            if (state == null) {
                val missingState = createMissingDownloadStateMap(record)
                removeDownloadAndFile(record)
                return@execute missingState
            }

            // A failed or unknown status is still returned to the caller once, but cleanup clears
            // the record, so the next call returns idle.
            val stateMap = createDownloadStateMap(record, state)
            if (
                state.status == DownloadManager.STATUS_FAILED ||
                state.status !in SUPPORTED_DOWNLOAD_STATUSES
            ) {
                removeDownloadAndFile(record)
            }
            stateMap
        }
    }

    @ReactMethod
    fun cancelDownload(promise: Promise) {
        execute(promise, "UPDATE_DOWNLOAD_CANCEL_FAILED") {
            // With no record this does nothing and resolves null.
            store.loadRecord()?.let(::removeDownloadAndFile)
            null
        }
    }

    @ReactMethod
    fun validateDownloadedApk(promise: Promise) {
        execute(promise, "UPDATE_APK_VALIDATION_FAILED") {
            val record = requireSuccessfulDownload()
            // A verification failure deletes the download and record before the rejection reaches
            // the caller.
            val verified = validateOrDelete(record)

            Arguments.createMap().apply {
                putString("packageName", verified.packageName)
                // The version code is sent as a double because bridge maps have no long type.
                putDouble("versionCode", verified.versionCode.toDouble())
                putString("versionName", verified.versionName)
            }
        }
    }

    @ReactMethod
    fun canRequestPackageInstalls(promise: Promise) {
        execute(promise, "UPDATE_INSTALL_PERMISSION_CHECK_FAILED") {
            // Resolves with the boolean directly.
            canInstallUnknownApps()
        }
    }

    @ReactMethod
    fun openUnknownSourceSettings(promise: Promise) {
        execute(promise, "UPDATE_INSTALL_SETTINGS_FAILED") {
            val activity =
                reactContext.currentActivity
                    ?: throw ErrorCodeException(
                        "UPDATE_ACTIVITY_UNAVAILABLE",
                        "Unable to open install settings because the current Activity is unavailable.",
                    )
            val intent = createUnknownSourceSettingsIntent()
            // Checking resolution first gives a specific error code in place of an
            // ActivityNotFoundException from startActivity.
            if (intent.resolveActivity(reactContext.packageManager) == null) {
                throw ErrorCodeException(
                    "UPDATE_INSTALL_SETTINGS_UNAVAILABLE",
                    "Android does not provide an unknown-source settings Activity for this application.",
                )
            }

            activity.startActivity(intent)
            null
        }
    }

    @ReactMethod
    fun installDownloadedApk(promise: Promise) {
        execute(promise, "UPDATE_INSTALL_LAUNCH_FAILED") {
            // The install permission is checked before the record is touched, so a missing
            // permission leaves the download in place.
            if (!canInstallUnknownApps()) {
                throw ErrorCodeException(
                    "UPDATE_INSTALL_PERMISSION_REQUIRED",
                    "Allow this application to install unknown apps before installing the update.",
                )
            }

            val record = requireSuccessfulDownload()
            val installFile =
                try {
                    prepareInstallFile(record)
                } catch (exception: ErrorCodeException) {
                    // Only a missing APK discards the update. A failed copy
                    // (UPDATE_INSTALL_COPY_FAILED) keeps the download, so a later attempt can
                    // retry.
                    if (exception.errorCode == "UPDATE_APK_MISSING") {
                        deleteInvalidUpdate(record, exception)
                    }
                    throw exception
                }
            // The file actually handed to the installer is verified, which is the internal copy
            // below Android R. A failure still deletes the recorded download.
            validateOrDelete(record, installFile)
            val activity =
                reactContext.currentActivity
                    ?: throw ErrorCodeException(
                        "UPDATE_ACTIVITY_UNAVAILABLE",
                        "Unable to launch the installer because the current Activity is unavailable.",
                    )
            // The authority is the application id plus ".update-files". getUriForFile throws if no
            // FileProvider covers the file, and execute then rejects with
            // UPDATE_INSTALL_LAUNCH_FAILED.
            val contentUri =
                FileProvider.getUriForFile(
                    activity,
                    "${BuildConfig.APPLICATION_ID}.update-files",
                    installFile,
                )
            // The read grant lets the installer open the content URI, which it could not otherwise
            // access.
            val intent =
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(contentUri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (intent.resolveActivity(reactContext.packageManager) == null) {
                throw ErrorCodeException(
                    "UPDATE_INSTALLER_UNAVAILABLE",
                    "Android does not provide an Activity that can install the downloaded APK.",
                )
            }

            activity.startActivity(intent)
            null
        }
    }

    /**
     * Android O and newer use the per-app install permission. Older versions read the global
     * setting, where a missing value defaults to 0 and gives false.
     */
    private fun canInstallUnknownApps(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.packageManager.canRequestPackageInstalls()
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(
                reactContext.contentResolver,
                Settings.Secure.INSTALL_NON_MARKET_APPS,
                0,
            ) == 1
        }

    private fun createCandidateMap(record: AppUpdateRecord): WritableMap =
        Arguments.createMap().apply {
            putString("apkUrl", record.apkUrl)
            putString("releaseNotesUrl", record.releaseNotesUrl)
            putString("versionName", record.versionName)
        }

    private fun createDownloadStateMap(
        record: AppUpdateRecord,
        state: SystemDownloadState,
    ): WritableMap {
        // Any status not listed, including STATUS_FAILED and unknown values, is reported as
        // "failed".
        val status = when (state.status) {
            DownloadManager.STATUS_PENDING -> "pending"
            DownloadManager.STATUS_PAUSED -> "paused"
            DownloadManager.STATUS_RUNNING -> "running"
            DownloadManager.STATUS_SUCCESSFUL -> "successful"
            else -> "failed"
        }
        return createRecordedDownloadStateMap(
            bytesDownloaded = state.bytesDownloaded,
            totalBytes = state.totalBytes,
            status = status,
            failureReason =
                state.reason.takeIf { state.status == DownloadManager.STATUS_FAILED },
            record = record,
        )
    }

    /**
     * Uses the same keys as the recorded maps, with a null candidate, so the caller always sees
     * one shape.
     */
    private fun createIdleDownloadStateMap(): WritableMap =
        Arguments.createMap().apply {
            putDouble("bytesDownloaded", 0.0)
            putNull("candidate")
            putNull("failureReason")
            putString("status", "idle")
            putDouble("totalBytes", 0.0)
        }

    private fun createMissingDownloadStateMap(record: AppUpdateRecord): WritableMap =
        createRecordedDownloadStateMap(
            bytesDownloaded = 0L,
            totalBytes = 0L,
            status = "failed",
            failureReason = DownloadManager.ERROR_UNKNOWN,
            record = record,
        )

    private fun createPendingDownloadStateMap(record: AppUpdateRecord): WritableMap =
        createRecordedDownloadStateMap(
            bytesDownloaded = 0L,
            totalBytes = 0L,
            status = "pending",
            failureReason = null,
            record = record,
        )

    private fun createRecordedDownloadStateMap(
        bytesDownloaded: Long,
        totalBytes: Long,
        status: String,
        failureReason: Int?,
        record: AppUpdateRecord,
    ): WritableMap =
        Arguments.createMap().apply {
            // Long byte counts are sent as doubles, which stay exact up to 2^53 bytes.
            putDouble("bytesDownloaded", bytesDownloaded.toDouble())
            putMap("candidate", createCandidateMap(record))
            if (failureReason == null) {
                putNull("failureReason")
            } else {
                putInt("failureReason", failureReason)
            }
            putString("status", status)
            putDouble("totalBytes", totalBytes.toDouble())
        }

    /**
     * Below Android O there is no per-app screen, so the general security settings open instead.
     */
    private fun createUnknownSourceSettingsIntent(): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${BuildConfig.APPLICATION_ID}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

    /**
     * Cleanup errors are attached as suppressed exceptions, so the caller still receives the
     * original verification or missing-file failure.
     */
    private fun deleteInvalidUpdate(
        record: AppUpdateRecord,
        failure: ErrorCodeException,
    ) {
        try {
            removeDownloadAndFile(record)
        } catch (cleanupFailure: Exception) {
            failure.addSuppressed(cleanupFailure)
        }
    }

    /**
     * An ErrorCodeException keeps its own code. Any other exception is rejected with failureCode,
     * and its message falls back to the class name when null.
     */
    private fun execute(
        promise: Promise,
        failureCode: String,
        action: () -> Any?,
    ) {
        // The value returned by action resolves the promise; an ErrorCodeException keeps its own
        // code.
        try {
            promise.resolve(action())
        } catch (exception: ErrorCodeException) {
            promise.reject(exception.errorCode, exception.message, exception)
        } catch (exception: Exception) {
            promise.reject(
                failureCode,
                "App update operation failed: ${exception.message ?: exception.javaClass.simpleName}.",
                exception,
            )
        }
    }

    /**
     * The label is read from the package manager on every access.
     */
    private val applicationName: String
        get() = reactContext.applicationInfo.loadLabel(reactContext.packageManager).toString()

    /**
     * A getter that throws ErrorCodeException, so every DownloadManager call fails with this code
     * when the service is absent.
     */
    private val downloadManager: DownloadManager
        get() =
            reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
                ?: throw ErrorCodeException(
                    "UPDATE_DOWNLOAD_MANAGER_UNAVAILABLE",
                    "Android DownloadManager service is unavailable.",
                )

    /**
     * Internal storage used only for installer copies below Android R; prepareInstallFile and
     * removeDownloadAndFile empty it.
     */
    private val installDirectory: File
        get() = File(reactContext.filesDir, INSTALL_DIRECTORY_NAME)

    /**
     * The APK goes in the app-specific external Downloads folder. For example, version "2.0.0"
     * gives updates/location-changer-2.0.0.apk.
     */
    private fun getUpdateApkFile(versionName: String): File {
        val downloadDirectory =
            reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: throw ErrorCodeException(
                    "UPDATE_STORAGE_UNAVAILABLE",
                    "Android external files download directory is unavailable.",
                )
        val updateDirectory = File(downloadDirectory, UPDATE_DIRECTORY_NAME)
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            throw ErrorCodeException(
                "UPDATE_STORAGE_CREATE_FAILED",
                "Unable to create update directory at ${updateDirectory.absolutePath}.",
            )
        }
        return File(updateDirectory, "location-changer-$versionName.apk")
    }

    private fun prepareInstallFile(record: AppUpdateRecord): File {
        val downloadedFile = File(record.filePath)
        // From Android R the downloaded file is used directly, and the missing-file check below
        // applies only to older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return downloadedFile
        }
        if (!downloadedFile.isFile) {
            throw ErrorCodeException(
                "UPDATE_APK_MISSING",
                "Downloaded APK is missing at ${downloadedFile.absolutePath}.",
            )
        }

        // Old copies are deleted first so only the current APK is kept there; listFiles returns
        // null when the directory is missing, and the step is then skipped.
        installDirectory.listFiles()?.forEach(File::delete)
        if (!installDirectory.exists() && !installDirectory.mkdirs()) {
            throw ErrorCodeException(
                "UPDATE_INSTALL_COPY_FAILED",
                "Unable to create the install directory at ${installDirectory.absolutePath}.",
            )
        }

        val installFile = File(installDirectory, downloadedFile.name)
        // A partial copy is deleted, and the IOException becomes UPDATE_INSTALL_COPY_FAILED.
        return try {
            downloadedFile.copyTo(installFile, overwrite = true)
            installFile
        } catch (exception: IOException) {
            installFile.delete()
            throw ErrorCodeException(
                "UPDATE_INSTALL_COPY_FAILED",
                "Unable to copy the update APK for installation: ${exception.message}.",
            )
        }
    }

    /**
     * Returns null when DownloadManager has no row for the recorded id; use closes the cursor on
     * every path.
     */
    private fun queryDownload(record: AppUpdateRecord): SystemDownloadState? {
        val query = DownloadManager.Query().setFilterById(record.downloadId)
        downloadManager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }

            val bytesDownloaded =
                cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                ).coerceAtLeast(0)
            val totalBytes =
                cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                ).coerceAtLeast(0)
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            return SystemDownloadState(
                bytesDownloaded = bytesDownloaded,
                reason = reason,
                status = status,
                totalBytes = totalBytes,
            )
        }
    }

    private fun removeDownloadAndFile(record: AppUpdateRecord) {
        // If the APK cannot be deleted, the exception is thrown before clearRecord, so the record
        // survives and a later call can try the cleanup again.
        downloadManager.remove(record.downloadId)
        val apkFile = File(record.filePath)
        if (apkFile.exists() && !apkFile.delete()) {
            throw ErrorCodeException(
                "UPDATE_APK_DELETE_FAILED",
                "Unable to delete update APK at ${apkFile.absolutePath}.",
            )
        }
        // Install copies are deleted one by one, and failures to delete them are ignored.
        installDirectory.listFiles()?.forEach(File::delete)
        store.clearRecord()
    }

    /**
     * A missing record and a missing row both give UPDATE_DOWNLOAD_MISSING. An unfinished download
     * reports its raw status and reason numbers.
     */
    private fun requireSuccessfulDownload(): AppUpdateRecord {
        val record =
            store.loadRecord()
                ?: throw ErrorCodeException(
                    "UPDATE_DOWNLOAD_MISSING",
                    "No update download is available.",
                )
        val state =
            queryDownload(record)
                ?: throw ErrorCodeException(
                    "UPDATE_DOWNLOAD_MISSING",
                    "DownloadManager no longer contains update download ${record.downloadId}.",
                )
        if (state.status != DownloadManager.STATUS_SUCCESSFUL) {
            throw ErrorCodeException(
                "UPDATE_DOWNLOAD_INCOMPLETE",
                "Update download ${record.downloadId} is not complete; status=${state.status}, " +
                    "reason=${state.reason}.",
            )
        }
        return record
    }

    /**
     * The verifier gets a copy of the record pointing at downloadedFile, so the stored record
     * keeps its own path. Any ErrorCodeException from verification removes the whole update before
     * it is rethrown.
     */
    private fun validateOrDelete(
        record: AppUpdateRecord,
        downloadedFile: File = File(record.filePath),
    ): ValidatedAppUpdate =
        try {
            UpdateVerifier.verifyDownload(
                reactContext.applicationContext,
                record.copy(filePath = downloadedFile.absolutePath),
            )
        } catch (exception: ErrorCodeException) {
            deleteInvalidUpdate(record, exception)
            throw exception
        }
}
