/*
 * Exposes promise-based calls to React Native JavaScript that download one APK at a time through
 * the system DownloadManager, report its progress, and launch the platform installer or
 * uninstaller. A single persisted GameApkRecord ties together the package, versionName, URL,
 * DownloadManager id and destination file. startDownload writes that record, getDownloadState and
 * launchInstaller read it, and removeDownloadAndFile removes the download, the file, the install
 * copies and the record together. Before installing, the archive must match the recorded package
 * and versionName, and one of its signing certificates must hash to the embedded SHA-256 digest.
 * Every bridge call runs through execute, which resolves the result or rejects with an error code.
 */
package com.valdania

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * Keeps no download state in fields: the persisted record is the only link between calls, so the
 * state survives the module being recreated.
 */
class GameApkModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Treated as holding a single current record. Only startDownload writes it, and only
     * removeDownloadAndFile clears it.
     */
    private val store = GameApkStore(reactContext.applicationContext)
    /**
     * Install launches run one at a time on this named thread, so archive parsing and copying
     * happen off the calling thread.
     */
    private val installExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "GameApkInstall")
    }

    override fun getName(): String = MODULE_NAME

    /**
     * After shutdown, already queued installer launches still run, but new submissions to the
     * executor are rejected.
     */
    override fun invalidate() {
        installExecutor.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun isIgnoringBatteryOptimizations(packageName: String, promise: Promise) {
        // Resolves a Boolean. The name is not checked against the supported package list.
        execute(promise, "GAME_BATTERY_STATE_FAILED") {
            val powerManager = reactContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(packageName)
        }
    }

    @ReactMethod
    fun getInstalledGames(packageNames: ReadableArray, promise: Promise) {
        // One unsupported name rejects the whole call with GAME_PACKAGE_UNSUPPORTED, so JavaScript
        // never gets a partial array. Null entries go through orEmpty before the check.
        execute(promise, "GAME_PACKAGE_QUERY_FAILED") {
            val games = Arguments.createArray()
            for (index in 0 until packageNames.size()) {
                val packageName = requireSupportedPackage(packageNames.getString(index).orEmpty())
                val packageInfo = readInstalledPackageInfo(packageName)
                val game = Arguments.createMap()
                game.putString("packageName", packageName)
                game.putBoolean("installed", packageInfo != null)
                // Stays null when the package is not installed.
                game.putString("versionName", packageInfo?.versionName)
                // True only for an installed package whose certificate digest matches the custom
                // build.
                game.putBoolean(
                    "customBuild",
                    packageInfo != null && hasCustomBuildCertificate(packageInfo)
                )
                games.pushMap(game)
            }
            games
        }
    }

    @ReactMethod
    fun getDownloadState(promise: Promise) {
        execute(promise, "GAME_DOWNLOAD_STATE_FAILED") {
            // Checks run in order. No record gives idle. A completed custom install gives idle. A
            // download that DownloadManager no longer knows gives failed. Otherwise the live
            // system status is returned.
            val record = store.loadRecord()
                ?: return@execute createIdleStateMap()

            val installedPackage = readInstalledPackageInfo(record.packageName)
            // When the recorded version is installed and custom-signed, the download has served
            // its purpose, so it is cleaned up. An install with the same version but the wrong
            // signature falls through and still reports the download.
            if (installedPackage != null && installedPackage.versionName == record.versionName) {
                if (hasCustomBuildCertificate(installedPackage)) {
                    removeDownloadAndFile(record)
                    return@execute createIdleStateMap()
                }
            }

            // A null result means DownloadManager has dropped the id. The record is cleared, but
            // the failed state is still built from the local copy, so this call reports it once.
            val download = queryDownload(record)
                ?: run {
                    removeDownloadAndFile(record)
                    return@execute createRecordedStateMap(
                        record = record,
                        status = "failed",
                        bytesDownloaded = 0,
                        totalBytes = 0,
                        failureReason = DownloadManager.ERROR_UNKNOWN
                    )
                }

            // The map is built before cleanup so a failed reason reaches JavaScript. The next call
            // sees no record and returns idle.
            val state = createDownloadStateMap(record, download)
            if (download.status == DownloadManager.STATUS_FAILED) {
                removeDownloadAndFile(record)
            }
            state
        }
    }

    @ReactMethod
    fun startDownload(
        packageName: String,
        versionName: String,
        apkUrl: String,
        title: String,
        promise: Promise
    ) {
        execute(promise, "GAME_DOWNLOAD_START_FAILED") {
            // Validation order matters for the error code: package first, then URL, then
            // versionName. For example, an unsupported package with a bad URL reports
            // GAME_PACKAGE_UNSUPPORTED.
            val resolvedPackageName = requireSupportedPackage(packageName)
            val resolvedVersionName = versionName.trim()
            val resolvedUrl = Uri.parse(apkUrl.trim())
            if (!isAllowedDownloadUrl(resolvedUrl)) {
                throw ErrorCodeException(
                    "GAME_DOWNLOAD_URL_INVALID",
                    "Game APK URL must be HTTPS, or HTTP on an allowed download host, received $apkUrl."
                )
            }
            if (resolvedVersionName.isEmpty()) {
                throw ErrorCodeException(
                    "GAME_VERSION_NAME_INVALID",
                    "Game versionName must not be empty."
                )
            }

            // Example: the same package, version and URL still running returns its current state
            // without enqueueing. The same target after a failure is removed and enqueued again.
            // Another target that is pending, running or paused rejects with GAME_DOWNLOAD_BUSY.
            // Any other existing record is removed first.
            val existing = store.loadRecord()
            if (existing != null) {
                val existingDownload = queryDownload(existing)
                val sameTarget = existing.packageName == resolvedPackageName &&
                    existing.versionName == resolvedVersionName &&
                    existing.apkUrl == resolvedUrl.toString()
                if (sameTarget &&
                    existingDownload != null &&
                    existingDownload.status != DownloadManager.STATUS_FAILED
                ) {
                    return@execute createDownloadStateMap(existing, existingDownload)
                }
                if (!sameTarget && existingDownload != null &&
                    existingDownload.status in IN_PROGRESS_STATUSES
                ) {
                    throw ErrorCodeException(
                        "GAME_DOWNLOAD_BUSY",
                        "Another game (${existing.packageName}) is still downloading."
                    )
                }

                removeDownloadAndFile(existing)
            }

            // A leftover file at the target path is removed so the new download starts with an
            // empty destination. If the delete fails, the call aborts before anything is enqueued.
            val destination = getGameApkFile(resolvedPackageName, resolvedVersionName)
            if (destination.exists() && !destination.delete()) {
                throw ErrorCodeException(
                    "GAME_APK_DELETE_FAILED",
                    "Unable to delete existing game APK at ${destination.absolutePath}."
                )
            }

            // Allowed on metered and roaming networks, with a visible system notification titled
            // by the caller.
            val request = DownloadManager.Request(resolvedUrl).apply {
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationUri(Uri.fromFile(destination))
                setMimeType(APK_MIME_TYPE)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                setTitle(title)
            }

            val downloadManager = getDownloadManager()
            // The record is saved only after enqueue returns its id, so a stored record always
            // carries a real DownloadManager id.
            val downloadId = downloadManager.enqueue(request)
            val record = GameApkRecord(
                apkUrl = resolvedUrl.toString(),
                downloadId = downloadId,
                filePath = destination.absolutePath,
                packageName = resolvedPackageName,
                versionName = resolvedVersionName
            )
            // If the record cannot be saved, the enqueued download and its file are removed and
            // the error rethrown, so no download is left running without a record.
            try {
                store.saveRecord(record)
            } catch (error: Exception) {
                downloadManager.remove(downloadId)
                destination.delete()
                throw error
            }

            // Reports pending straight away instead of querying DownloadManager for the new id.
            createRecordedStateMap(
                record = record,
                status = "pending",
                bytesDownloaded = 0,
                totalBytes = 0,
                failureReason = null
            )
        }
    }

    @ReactMethod
    fun installDownloadedApk(promise: Promise) {
        // Returns at once. The promise is settled later on the install thread, inside
        // launchInstaller's execute.
        installExecutor.execute {
            launchInstaller(promise)
        }
    }

    @ReactMethod
    fun cancelDownload(promise: Promise) {
        execute(promise, "GAME_DOWNLOAD_CANCEL_FAILED") {
            // With no record this still resolves null, so cancelling twice is harmless.
            store.loadRecord()?.let { record ->
                removeDownloadAndFile(record)
            }
            null
        }
    }

    @ReactMethod
    fun openAppSettings(packageName: String, promise: Promise) {
        execute(promise, "GAME_APP_SETTINGS_OPEN_FAILED") {
            // Opens the details screen for any package name, with no list check. NEW_TASK lets it
            // start from the application context.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Falls back to the application context when no Activity is in the foreground.
            val context = reactContext.currentActivity ?: reactContext
            context.startActivity(intent)
            null
        }
    }

    @ReactMethod
    fun uninstallGame(packageName: String, promise: Promise) {
        execute(promise, "GAME_UNINSTALL_LAUNCH_FAILED") {
            val supportedPackageName = requireSupportedPackage(packageName)
            // Unlike openAppSettings, this call requires a foreground Activity.
            val activity = reactContext.currentActivity
                ?: throw ErrorCodeException(
                    "GAME_ACTIVITY_UNAVAILABLE",
                    "Unable to launch the uninstaller because the current Activity is unavailable."
                )
            val intent = Intent(
                Intent.ACTION_DELETE,
                Uri.fromParts("package", supportedPackageName, null)
            )
            // Resolves once the uninstall screen is started, not when the package is actually
            // removed.
            activity.startActivity(intent)
            null
        }
    }

    /**
     * ErrorCodeException keeps its own code and message. Any other Exception is rejected with the
     * caller's failureCode and its message, or its class name when the message is null. A block
     * returning null resolves null. Throwables that are not Exceptions are not caught.
     */
    private fun execute(
        promise: Promise,
        failureCode: String,
        block: () -> Any?
    ) {
        try {
            promise.resolve(block())
        } catch (error: ErrorCodeException) {
            promise.reject(error.errorCode, error.message, error)
        } catch (error: Exception) {
            promise.reject(
                failureCode,
                "Game APK operation failed: ${error.message ?: error.javaClass.simpleName}.",
                error
            )
        }
    }

    private fun createDownloadStateMap(record: GameApkRecord, download: SystemDownloadState) =
        run {
            // Any status outside the four known ones, including STATUS_FAILED, maps to failed.
            val status = when (download.status) {
                DownloadManager.STATUS_PAUSED -> "paused"
                DownloadManager.STATUS_PENDING -> "pending"
                DownloadManager.STATUS_RUNNING -> "running"
                DownloadManager.STATUS_SUCCESSFUL -> "successful"
                else -> "failed"
            }
            createRecordedStateMap(
                record = record,
                status = status,
                bytesDownloaded = download.bytesDownloaded,
                totalBytes = download.totalBytes,
                failureReason = if (status == "failed") download.reason else null
            )
        }

    /**
     * Uses the same keys as the recorded map, so JavaScript always receives one shape.
     */
    private fun createIdleStateMap() = Arguments.createMap().apply {
        putDouble("bytesDownloaded", 0.0)
        putNull("failureReason")
        putNull("packageName")
        putString("status", "idle")
        putDouble("totalBytes", 0.0)
        putNull("versionName")
    }

    private fun createRecordedStateMap(
        record: GameApkRecord,
        status: String,
        bytesDownloaded: Long,
        totalBytes: Long,
        failureReason: Int?
    ) = Arguments.createMap().apply {
        // Byte counts are sent as doubles, which stay exact up to 2^53 bytes.
        putDouble("bytesDownloaded", bytesDownloaded.toDouble())
        if (failureReason == null) {
            putNull("failureReason")
        } else {
            putInt("failureReason", failureReason)
        }
        putString("packageName", record.packageName)
        putString("status", status)
        putDouble("totalBytes", totalBytes.toDouble())
        putString("versionName", record.versionName)
    }

    /**
     * Returns null when the id is no longer known. The cursor is closed by use on every path,
     * including the early return.
     */
    private fun queryDownload(record: GameApkRecord): SystemDownloadState? {
        val downloadManager = getDownloadManager()
        val query = DownloadManager.Query().setFilterById(record.downloadId)
        downloadManager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                return null
            }

            // Negative byte counts from the cursor are clamped to 0 before they are reported.
            return SystemDownloadState(
                bytesDownloaded = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                )
                    .coerceAtLeast(0),
                reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)),
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                totalBytes = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                )
                    .coerceAtLeast(0)
            )
        }
    }

    /**
     * Order matters. If the file delete throws, the record is still kept, so a later cancel or
     * state query can retry. The record is cleared only after the file is gone.
     */
    private fun removeDownloadAndFile(record: GameApkRecord) {
        val downloadManager = getDownloadManager()
        downloadManager.remove(record.downloadId)
        val downloadedFile = File(record.filePath)
        if (downloadedFile.exists() && !downloadedFile.delete()) {
            throw ErrorCodeException(
                "GAME_APK_DELETE_FAILED",
                "Unable to delete game APK at ${downloadedFile.absolutePath}."
            )
        }
        // listFiles is null when the install directory does not exist. Failures to delete
        // individual copies are ignored.
        getInstallDirectory().listFiles()?.forEach { installFile ->
            installFile.delete()
        }
        store.clearRecord()
    }

    private fun launchInstaller(promise: Promise) {
        // Example: a record whose download is still running rejects with GAME_DOWNLOAD_INCOMPLETE
        // and keeps the record. Only a successful download goes on to copying and validation.
        execute(promise, "GAME_INSTALL_LAUNCH_FAILED") {
            val record = store.loadRecord()
                ?: throw ErrorCodeException(
                    "GAME_DOWNLOAD_MISSING",
                    "No game download is available."
                )
            val downloadState = queryDownload(record)
                ?: throw ErrorCodeException(
                    "GAME_DOWNLOAD_MISSING",
                    "DownloadManager no longer contains game download ${record.downloadId}."
                )
            if (downloadState.status != DownloadManager.STATUS_SUCCESSFUL) {
                throw ErrorCodeException(
                    "GAME_DOWNLOAD_INCOMPLETE",
                    "Game download ${record.downloadId} is not complete; status=${downloadState.status}."
                )
            }

            // Only a missing APK discards the download. A copy failure keeps the record, so
            // installing can be tried again.
            val installFile = try {
                prepareInstallFile(record)
            } catch (error: ErrorCodeException) {
                if (error.errorCode == "GAME_APK_MISSING") {
                    runCatching { removeDownloadAndFile(record) }
                }
                throw error
            }
            // Any validation failure discards the download and record, so the same bad archive is
            // not offered again.
            try {
                validateArchive(installFile, record)
            } catch (error: ErrorCodeException) {
                runCatching { removeDownloadAndFile(record) }
                throw error
            }

            val activity = reactContext.currentActivity
                ?: throw ErrorCodeException(
                    "GAME_ACTIVITY_UNAVAILABLE",
                    "Unable to launch the installer because the current Activity is unavailable."
                )
            // The installer reads the APK through a content URI from the app's FileProvider, never
            // a raw file path.
            val packageUri = FileProvider.getUriForFile(
                activity,
                "${BuildConfig.APPLICATION_ID}.update-files",
                installFile
            )
            // EXTRA_RETURN_RESULT asks the installer to report back through startActivityForResult
            // with INSTALL_REQUEST_CODE. The promise itself resolves when the installer is
            // launched.
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(packageUri, APK_MIME_TYPE)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Checked before launching, so a device with no installer gets a coded rejection
            // instead of a generic start failure.
            if (intent.resolveActivity(reactContext.packageManager) == null) {
                throw ErrorCodeException(
                    "GAME_INSTALLER_UNAVAILABLE",
                    "Android does not provide an Activity that can install the downloaded APK."
                )
            }

            activity.startActivityForResult(intent, INSTALL_REQUEST_CODE)
            null
        }
    }

    /**
     * On Android 11 and later the downloaded file is used where it lies, and validateArchive
     * checks that it exists. Below that, it is copied into internal storage first.
     */
    private fun prepareInstallFile(record: GameApkRecord): File {
        val sourceFile = File(record.filePath)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return sourceFile
        }
        if (!sourceFile.isFile) {
            throw ErrorCodeException(
                "GAME_APK_MISSING",
                "Downloaded APK is missing at ${sourceFile.absolutePath}."
            )
        }

        val installDirectory = getInstallDirectory()
        // Old copies are cleared before the directory is created, so only the current APK remains
        // there.
        installDirectory.listFiles()?.forEach { file -> file.delete() }
        if (!installDirectory.exists() && !installDirectory.mkdirs()) {
            throw ErrorCodeException(
                "GAME_INSTALL_COPY_FAILED",
                "Unable to create the install directory at ${installDirectory.absolutePath}."
            )
        }

        // The copy keeps the source name, for example pkg-1.0.apk, so the file the installer sees
        // matches the downloaded one.
        val installFile = File(installDirectory, sourceFile.name)
        try {
            sourceFile.copyTo(installFile, overwrite = true)
        } catch (error: IOException) {
            // A partial copy is deleted before the coded error is raised.
            installFile.delete()
            throw ErrorCodeException(
                "GAME_INSTALL_COPY_FAILED",
                "Unable to copy the game APK for installation: ${error.message}."
            )
        }
        return installFile
    }

    /**
     * Checks run in order: existence, parse, package name, versionName, then certificate. For
     * example, a wrong versionName is reported even when the signature would also fail.
     */
    private fun validateArchive(file: File, record: GameApkRecord) {
        if (!file.isFile) {
            throw ErrorCodeException(
                "GAME_APK_MISSING",
                "Downloaded APK is missing at ${file.absolutePath}."
            )
        }

        val packageInfo = readArchivePackageInfo(file)
            ?: throw ErrorCodeException(
                "GAME_APK_PARSE_FAILED",
                "PackageManager could not parse APK at ${file.absolutePath}."
            )
        if (packageInfo.packageName != record.packageName) {
            throw ErrorCodeException(
                "GAME_APK_PACKAGE_MISMATCH",
                "Downloaded APK package ${packageInfo.packageName} does not match ${record.packageName}."
            )
        }
        if (packageInfo.versionName != record.versionName) {
            throw ErrorCodeException(
                "GAME_APK_VERSION_MISMATCH",
                "Downloaded APK versionName ${packageInfo.versionName} does not match ${record.versionName}."
            )
        }
        if (!hasCustomBuildCertificate(packageInfo)) {
            throw ErrorCodeException(
                "GAME_APK_SIGNATURE_MISMATCH",
                "Downloaded APK ${packageInfo.packageName} is not signed as the custom game build."
            )
        }
    }

    private fun readArchivePackageInfo(file: File): PackageInfo? {
        // Android 9 and 10 ask for both kinds of signature data. Android 11 and later ask only for
        // signing certificates, and older releases only for signatures.
        val flags = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> PackageManager.GET_SIGNING_CERTIFICATES
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> PackageManager.GET_SIGNING_CERTIFICATES or
                PackageManager.GET_SIGNATURES
            else -> @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // Android 13 and later take the PackageInfoFlags overload. Older releases take the int
        // overload.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            reactContext.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        }
    }

    /**
     * Returns null when the package is not installed, which callers treat as absent.
     */
    private fun readInstalledPackageInfo(packageName: String): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(flags.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                reactContext.packageManager.getPackageInfo(packageName, flags)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Hashes each encoded certificate from readSignatures. A match on any one of them is enough.
     * digest() resets the MessageDigest after each call, so one instance serves every signature.
     */
    private fun hasCustomBuildCertificate(packageInfo: PackageInfo): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        return readSignatures(packageInfo).any { signature ->
            MessageDigest.isEqual(
                digest.digest(signature.toByteArray()),
                CUSTOM_BUILD_CERTIFICATE_SHA256
            )
        }
    }

    private fun readSignatures(packageInfo: PackageInfo): Array<Signature> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo
            if (signingInfo?.hasMultipleSigners() == true) {
                signingInfo.apkContentsSigners
            } else {
                // An archive read on Android 9 or 10 can leave signingInfo empty; the old-style
                // signatures requested with it are read then.
                signingInfo?.signingCertificateHistory
                    ?: @Suppress("DEPRECATION") packageInfo.signatures
            }
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }) ?: emptyArray()

    /**
     * A missing or wrong service type becomes the coded GAME_DOWNLOAD_MANAGER_UNAVAILABLE error
     * instead of a cast exception.
     */
    private fun getDownloadManager(): DownloadManager =
        reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: throw ErrorCodeException(
                "GAME_DOWNLOAD_MANAGER_UNAVAILABLE",
                "Android DownloadManager service is unavailable."
            )

    private fun getGameApkFile(packageName: String, versionName: String): File {
        // Files go under the app's external downloads directory in a games subfolder.
        val baseDirectory = reactContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw ErrorCodeException(
                "GAME_STORAGE_UNAVAILABLE",
                "Android external files download directory is unavailable."
            )
        val gameDirectory = File(baseDirectory, GAME_DIRECTORY_NAME)
        if (!gameDirectory.exists() && !gameDirectory.mkdirs()) {
            throw ErrorCodeException(
                "GAME_STORAGE_CREATE_FAILED",
                "Unable to create game directory at ${gameDirectory.absolutePath}."
            )
        }

        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, "1.2 beta/3" becomes "1.2_beta_3", giving
        // "<package>-1.2_beta_3.apk". Package names are not sanitized because
        // requireSupportedPackage has already checked them.
        val safeVersionName = versionName.replace(Regex("[^0-9A-Za-z._-]"), "_")
        return File(gameDirectory, "$packageName-$safeVersionName.apk")
    }

    /**
     * Internal-storage directory holding the pre-Android-11 installer copy. It is emptied by both
     * prepareInstallFile and removeDownloadAndFile.
     */
    private fun getInstallDirectory(): File =
        File(reactContext.filesDir, INSTALL_DIRECTORY_NAME)

    /**
     * Returns the name unchanged so callers can validate and assign in one step.
     */
    private fun requireSupportedPackage(packageName: String): String {
        if (!GAME_PACKAGE_NAMES.contains(packageName)) {
            throw ErrorCodeException(
                "GAME_PACKAGE_UNSUPPORTED",
                "Unsupported game package $packageName."
            )
        }
        return packageName
    }

    /**
     * A URL without a host is refused. Scheme and host are compared in lowercase, so HTTPS on any
     * host is allowed, while HTTP is allowed only on the listed hosts.
     */
    private fun isAllowedDownloadUrl(uri: Uri): Boolean {
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (host.isBlank()) {
            return false
        }
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "https" -> true
            "http" -> host in CLEARTEXT_DOWNLOAD_HOSTS
            else -> false
        }
    }

    /**
     * A snapshot of one DownloadManager cursor row, taken while the cursor is open.
     */
    private data class SystemDownloadState(
        val bytesDownloaded: Long,
        val reason: Int,
        val status: Int,
        val totalBytes: Long
    )

    companion object {
        /**
         * The name JavaScript uses to reach this module.
         */
        const val MODULE_NAME = "GameApk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val GAME_DIRECTORY_NAME = "games"
        private const val INSTALL_DIRECTORY_NAME = "game-install"
        /**
         * Passed with the install intent so the Activity result can be matched to it.
         */
        private const val INSTALL_REQUEST_CODE = 26465
        /**
         * The only hosts where startDownload accepts plain HTTP.
         */
        private val CLEARTEXT_DOWNLOAD_HOSTS = setOf("downloads.example")
        // SHA-256 digest of the custom build's signing certificate.
        private val CUSTOM_BUILD_CERTIFICATE_SHA256 =
            "108cdc512314a85e2b13f3426414bb3176dbbcc594d690afc2f6a318b7f00eb0"
                .chunked(2)
                .map { byte -> byte.toInt(16).toByte() }
                .toByteArray()
        /**
         * The only packages that can be queried, downloaded or uninstalled through this module.
         */
        private val GAME_PACKAGE_NAMES = setOf(
            "com.nianticlabs.pokemongo",
            "com.nianticlabs.monsterhunter",
            "com.square_enix.android_googleplay.dqwalkj"
        )
        /**
         * Download statuses that block starting a different target. Successful and failed
         * downloads are not in this set, so they can be replaced.
         */
        private val IN_PROGRESS_STATUSES = setOf(
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED
        )
    }
}
