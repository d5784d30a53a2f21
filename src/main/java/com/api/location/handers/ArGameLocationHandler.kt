/*
 * Connects this app to an AR game's built-in location service, then starts and stops it and pushes
 * locations into it. start() checks the installed game's version and signing certificate and finds
 * its port, either from a discovery provider or the fixed port. On the fixed port it clears port
 * conflicts with leftover tasks and other games. It then starts the foreground service, launches
 * the game, and opens the shared ProtocolAppSession. setLocation, setUpdateInterval, monitor and
 * stop all use that one session, so start() must succeed before the others are called.
 */
package com.api.location.handers

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.api.location.ArGameLocationService
import com.api.location.LocationData
import com.api.location.LocationErrorCode
import com.api.location.LocationException
import com.api.location.LocationModeHandler
import com.api.location.LocationStartOptions
import com.api.location.PcLocationProtocolServer
import com.api.location.argame.ArGame
import com.api.location.argame.ArGameConnection
import com.api.location.argame.ArGameEndpointDiscovery
import com.api.location.argame.ProtocolAppSession
import java.security.MessageDigest
import java.util.UUID

abstract class ArGameLocationHandler(
    context: Context,
    private val game: ArGame,
) : LocationModeHandler {
    /**
     * Held as the application context so the handler can launch activities, query packages and
     * read preferences without keeping an Activity alive.
     */
    private val appContext: Context = context.applicationContext

    /** 动态发现时，目标应用的服务端口由其 discovery provider 提供；否则使用默认端口。 */
    private val session = ProtocolAppSession(ArGame.FIRST_STAGE_PORT) { packageName, timeoutMs ->
        if (useDynamicDiscovery && packageName == game.packageName) {
            // Returns the port the game's provider reports. A null from the else branch means the
            // session has no dynamic port and falls back to the constructor's default port.
            endpointDiscovery.getPort(timeoutMs)
        } else {
            null
        }
    }

    /**
     * Lazy, so no ContentResolver client is built until dynamic discovery is used for this game.
     */
    private val endpointDiscovery: ArGameEndpointDiscovery by lazy {
        ArGameEndpointDiscovery(appContext.contentResolver, game.discoveryAuthority)
    }

    /** 目标应用是否声明了 discovery provider，从而动态提供服务端口。 */
    private var useDynamicDiscovery = false

    /** 该游戏版本是否支持 game task 运行时切换。 */
    private var useGameTask = false

    /** start() 成功后接受的 UpdateInterval；被拒绝时为 null。 */
    internal var appliedStartInterval: Long? = null
        private set

    /** 是否处于"已启动"状态。 */
    private var started = false

    /**
     * Fails with LOCATION_HANDLER_NOT_RUNNING before any send when the session has no connection.
     * A false reply from the game becomes TARGET_APP_SERVICE_REJECTED.
     */
    override fun setLocation(location: LocationData) {
        ensureConnected()
        if (!session.setLocation(location)) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_SERVICE_REJECTED,
                "Target app location service is not ready",
            )
        }
    }

    override fun setUpdateInterval(intervalMs: Long) {
        ensureConnected()
        if (!session.setUpdateInterval(intervalMs)) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_SERVICE_REJECTED,
                "Target app location service is not ready",
            )
        }
    }

    /**
     * Runs in a fixed order: input checks, then either connection reuse or full verification, then
     * the foreground service, launch, session start and the first interval. Any failure after the
     * service starts undoes both the connection and the service.
     */
    override fun start(options: LocationStartOptions) {
        val expectedVersion = options.targetAppVersion.trim()
        if (expectedVersion.isEmpty()) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_VERSION_REQUIRED,
                "Target app version is required",
            )
        }
        if (options.showJoystick && !Settings.canDrawOverlays(appContext)) {
            throw LocationException(
                LocationErrorCode.OVERLAY_PERMISSION_DENIED,
                "Display over other apps permission is required",
            )
        }
        // null 表示没有可复用的连接，需要完整地校验、协调端口并建立连接
        val reusable = session.tryStartConnected()
        // tryStartConnected is three-valued: true reuses the live connection, false means the game
        // refused, and null means nothing can be reused.
        if (reusable == false) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_SERVICE_REJECTED,
                "Target app location service is not ready",
            )
        }
        if (reusable == null) {
            // Version and signature checks, flag detection and conflict handling run only on a
            // fresh connection; a reused connection skips them.
            val packageInfo = ensureTargetAppInstalled(expectedVersion)
            // 目标应用声明 discovery provider 时端口由 provider 动态提供；否则沿用固定端口 4396。
            useDynamicDiscovery =
                packageInfo.providers?.any {
                    // Both the authority and the provider class name must match. A provider with
                    // the right authority but another class leaves the fixed-port path in effect.
                    it.authority == game.discoveryAuthority &&
                        it.name == DISCOVERY_PROVIDER_CLASS
                } == true
            useGameTask =
                packageInfo.applicationInfo?.metaData?.getInt(GAME_TASK_SWITCH_METADATA) == 1
            if (useDynamicDiscovery) {
                // With dynamic ports the game does not hold the fixed port, so leftover tasks are
                // only removed, with no wait for ports.
                removeLegacyGameTasks(awaitPortsReleased = false)
            } else {
                resolveLegacyDiscoveryConflict(options.restartGamesOnPortConflict)
            }
        }
        ArGameLocationService.start(
            appContext,
            game.displayName,
            options.showJoystick,
            options.joystickSpeedMetersPerSecond,
        )
        try {
            launchTargetApp()
            if (reusable == null) {
                session.start(game.packageName, options.connectionTimeoutMs)
            }
            // Asks for a 1 ms interval right after connecting. A refusal is only logged, and
            // appliedStartInterval records null so callers can tell.
            if (!session.setUpdateInterval(START_UPDATE_INTERVAL_MS)) {
                appliedStartInterval = null
                Log.w(TAG, "${game.displayName} rejected the update interval")
            } else {
                appliedStartInterval = START_UPDATE_INTERVAL_MS
            }
            started = true
        } catch (error: Exception) {
            // Resets started and closes the session before stopping the service, so a failed start
            // leaves no half-open state; the original error is then rethrown.
            disconnect()
            ArGameLocationService.stopAll(appContext)
            throw error
        }
    }

    override fun stop() {
        // The package name is passed only when start() fully completed. Otherwise null is passed,
        // and the session is given no package to stop.
        val stopped = session.stop(if (started) game.packageName else null)
        started = false
        // The local state and service are cleared before the result is checked, so even a refused
        // stop leaves this handler stopped.
        ArGameLocationService.stopAll(appContext)
        if (!stopped) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_SERVICE_REJECTED,
                "${game.displayName} refused to stop the location service",
            )
        }
    }

    internal fun checkConnection(): Boolean = session.checkConnection()

    internal fun disconnect() {
        started = false
        session.disconnect()
    }

    /** 把 session + packageName 包成 [ArGameConnection]，并记录该连接的日志。 */
    internal fun monitor(
        locationUpdateIntervalMillis: Long?,
        targetLocation: LocationData?,
        onLocation: (ArGameConnection, LocationData) -> Unit,
        onLost: (ArGameConnection, LocationException) -> Unit,
    ): ArGameConnection {
        // The elapsed-realtime timestamp at creation tags every log line from this connection, so
        // lines from separate monitor() calls can be told apart.
        val sessionStartedAtElapsedMillis = SystemClock.elapsedRealtime()
        return ArGameConnection(
            session,
            game.packageName,
            locationUpdateIntervalMillis,
            targetLocation,
            onLocation,
            onLost,
            {
                Log.i(
                    TAG,
                    "${game.packageName} session=$sessionStartedAtElapsedMillis $it",
                )
            },
        )
    }

    private fun ensureConnected() {
        if (!session.isConnected()) {
            throw LocationException(
                LocationErrorCode.LOCATION_HANDLER_NOT_RUNNING,
                "Location handler is not running",
            )
        }
    }

    private fun ensureTargetAppInstalled(expectedVersion: String): PackageInfo {
        val info = findTargetPackage()
        // A missing versionName becomes an empty string. Since start() rejects a blank expected
        // version, a package without a versionName always fails this check.
        val actualVersion = info.versionName.orEmpty()
        if (actualVersion != expectedVersion) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_VERSION_MISMATCH,
                "Target app version does not match: expected=$expectedVersion, actual=$actualVersion",
            )
        }
        if (!hasClarkKentSignature(info)) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_SIGNATURE_MISMATCH,
                "Target app signature does not match",
            )
        }
        return info
    }

    private fun findTargetPackage(packageName: String = game.packageName): PackageInfo {
        // Providers and meta-data are requested so start() can detect the discovery provider and
        // the game-task switch; signing data is requested for the certificate check.
        var flags = PackageManager.GET_PROVIDERS or
            PackageManager.GET_META_DATA
        // From API 28 the signing-certificates flag fills PackageInfo.signingInfo; older releases
        // only fill the deprecated signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            flags = flags or PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            flags = flags or PackageManager.GET_SIGNATURES
        }
        return try {
            // From API 33 the flags are passed as PackageInfoFlags built from the same int value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(flags.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(packageName, flags)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_NOT_FOUND,
                "Target app is not installed",
            )
        }
    }

    /** 任一签名证书的 SHA-256 摘要与预期值一致时，认定目标应用来自预期的发布者。 */
    private fun hasClarkKentSignature(info: PackageInfo): Boolean {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let { signingInfo ->
                if (signingInfo.hasMultipleSigners()) {
                    // With several signers every current APK signer is checked. With one signer
                    // the certificate history is checked, so any certificate in its rotation
                    // lineage can match.
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        } ?: emptyArray<Signature>()
        // One MessageDigest is reused, because digest() resets it after each call. isEqual
        // compares the 32-byte result with the constant in time independent of where the bytes
        // differ.
        val digest = MessageDigest.getInstance("SHA-256")
        return signers.any {
            MessageDigest.isEqual(digest.digest(it.toByteArray()), PUBLISHER_CERTIFICATE_SHA256)
        }
    }

    /** 读取该游戏的 game task token；不存在且 createIfMissing 为 true 时生成并持久化。 */
    private fun gameTaskToken(game: ArGame, createIfMissing: Boolean): String? =
        synchronized(gameTaskTokenLock) {
            // Tokens are kept per game package in a private preferences file. The companion lock
            // serializes read-or-create across all handler instances, so two starts cannot create
            // different tokens for one game.
            val preferences = appContext.getSharedPreferences(GAME_TASK_PREFERENCES, Context.MODE_PRIVATE)
            preferences.getString(game.packageName, null)
                ?: if (createIfMissing) {
                    // commit() writes synchronously; if the write fails, check throws
                    // IllegalStateException instead of returning a token that was never saved.
                    UUID.randomUUID().toString().also { token ->
                        check(preferences.edit().putString(game.packageName, token).commit())
                    }
                } else {
                    null
                }
        }

    private fun portConflict(game: ArGame, reason: String): LocationException =
        LocationException(
            LocationErrorCode.TARGET_APP_CONNECTION_FAILED,
            "${game.displayName} is using port 4396: $reason. Force stop ${game.displayName}" +
                " in Android Settings, then retry.",
        )

    /**
     * 旧游戏版本没有 discovery provider，占用固定端口 4396。先收起本应用 task 中遗留的旧游戏，
     * 若本游戏的端口仍不可用，则请占用端口的其他游戏切换 game task；无法切换时，
     * 仅在允许且系统版本不高于 Android 13 时结束其后台进程，否则报告端口冲突。
     */
    private fun resolveLegacyDiscoveryConflict(restartGamesOnPortConflict: Boolean) {
        // If this app's own PC protocol server listens on the fixed port, no game can bind it, so
        // no further conflict handling is tried.
        if (PcLocationProtocolServer.isListeningOn(ArGame.FIRST_STAGE_PORT)) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_CONNECTION_FAILED,
                "Failed to connect to target app: port 4396 is held by the PC control service; stop it or give it another port",
            )
        }
        removeLegacyGameTasks(awaitPortsReleased = true)
        // Only a probe result of exactly 0 for this game leads to checking the other games; null
        // or any other value ends conflict handling here.
        if (session.probeServicePort(game.packageName) != 0) return
        ArGame.entries
            .filter { it != game }
            .forEach { conflictingGame ->
                val servicePort = session.probeServicePort(conflictingGame.packageName)
                    ?: return@forEach
                // Games whose probe gives null or 0 are skipped. The first game with another port
                // value decides the outcome, because every later branch returns or throws.
                if (servicePort == 0) return@forEach
                val gameTaskToken = gameTaskToken(conflictingGame, createIfMissing = false)
                if (gameTaskToken != null &&
                    session.requestGameTaskSwitch(conflictingGame.packageName, gameTaskToken)
                ) {
                    awaitGamePortsReleased(conflictingGame, servicePort)
                    return
                }
                // Killing processes is tried only when the caller allows it and the device runs
                // API 33 or lower; otherwise the user is told to force-stop the game.
                if (!restartGamesOnPortConflict || Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    throw portConflict(
                        conflictingGame,
                        "the ports must be released before launching ${game.displayName}",
                    )
                }
                releaseConflictingGamePorts(conflictingGame, servicePort)
                return
            }
    }

    /**
     * 反复结束本游戏与冲突游戏的后台进程，直到两个端口都已释放；
     * 开始后至少经过 [BACKGROUND_TRANSITION_GRACE_MS] 才认定释放成功。
     */
    private fun releaseConflictingGamePorts(conflictingGame: ArGame, conflictingServicePort: Int) {
        // The other game's own certificate is verified before its processes are killed, so only
        // packages from the expected publisher are stopped.
        if (!hasClarkKentSignature(findTargetPackage(conflictingGame.packageName))) {
            throw portConflict(conflictingGame, "the conflicting game's signature could not be verified")
        }
        val activityManager = appContext.getSystemService(ActivityManager::class.java)
            ?: throw portConflict(conflictingGame, "Android activity manager is unavailable")
        val startedAtElapsedMillis = SystemClock.elapsedRealtime()
        // Tries every 250 ms for 3,000 ms but accepts success only on tries that began at least
        // 2,000 ms in. For example, tries at about 0, 250 … 1,750 ms never succeed, and those at
        // about 2,000, 2,250, 2,500 and 2,750 ms may.
        val deadline = startedAtElapsedMillis + PORT_RELEASE_TIMEOUT_MS
        do {
            val attemptAtElapsedMillis = SystemClock.elapsedRealtime()
            try {
                // Both this game and the conflicting game are killed on each try, because either
                // one may hold the fixed port.
                activityManager.killBackgroundProcesses(game.packageName)
                activityManager.killBackgroundProcesses(conflictingGame.packageName)
            } catch (e: SecurityException) {
                throw portConflict(
                    conflictingGame,
                    "Android did not allow stopping the conflicting game's background process",
                )
            }
            Thread.sleep(PORT_RELEASE_RETRY_MS)
            if (attemptAtElapsedMillis - startedAtElapsedMillis >= BACKGROUND_TRANSITION_GRACE_MS &&
                session.isPortReleased(ArGame.FIRST_STAGE_PORT) &&
                session.isPortReleased(conflictingServicePort)
            ) {
                return
            }
        } while (SystemClock.elapsedRealtime() < deadline)
        throw portConflict(conflictingGame, "Android did not release its game ports")
    }

    /**
     * 收起本应用中遗留的旧游戏 task；awaitPortsReleased 为 true 时，
     * 还会等待该游戏占用的端口释放。
     */
    private fun removeLegacyGameTasks(awaitPortsReleased: Boolean) {
        // Without an ActivityManager no tasks can be listed, and the method silently does nothing.
        val activityManager = appContext.getSystemService(ActivityManager::class.java) ?: return
        activityManager.appTasks.forEach { appTask ->
            val taskInfo = try {
                // Reading taskInfo throws IllegalArgumentException if the task vanished meanwhile;
                // such tasks are skipped.
                appTask.taskInfo
            } catch (e: IllegalArgumentException) {
                null
            } ?: return@forEach
            val taskComponents = listOfNotNull(
                taskInfo.baseIntent.component,
                taskInfo.baseActivity,
                taskInfo.origActivity,
            ).map { it.packageName to it.className }
            if (!isLegacyGameTask(
                    hostPackageName = appContext.packageName,
                    baseIntentPackageName = taskInfo.baseIntent.component?.packageName,
                    taskComponents = taskComponents,
                )
            ) return@forEach
            val legacyGame = resolveLegacyTaskGame(
                taskInfo.baseIntent.getStringExtra(LEGACY_GAME_PACKAGE_EXTRA),
                taskInfo.baseIntent.component?.packageName,
            )
            // The port is probed before the task is finished, while the game may still hold it.
            // Null or non-positive results, and any call with awaitPortsReleased false, give null,
            // and then no wait happens.
            val servicePort = legacyGame
                ?.takeIf { awaitPortsReleased }
                ?.let { session.probeServicePort(it.packageName) }
                ?.takeIf { it > 0 }
            try {
                appTask.finishAndRemoveTask()
            } catch (e: IllegalArgumentException) {
                // 任务已不存在
            }
            if (awaitPortsReleased && legacyGame != null && servicePort != null) {
                awaitGamePortsReleased(legacyGame, servicePort)
            }
        }
    }

    private fun awaitGamePortsReleased(conflictingGame: ArGame, conflictingServicePort: Int?) {
        // Checks before the first sleep, so ports that are already free return at once. Otherwise
        // it polls every 250 ms for up to 8,000 ms, about 32 polls.
        val deadline = SystemClock.elapsedRealtime() + GAME_CLOSE_TIMEOUT_MS
        do {
            if (session.isPortReleased(ArGame.FIRST_STAGE_PORT) &&
                (conflictingServicePort == null || session.isPortReleased(conflictingServicePort))
            ) {
                return
            }
            Thread.sleep(PORT_RELEASE_RETRY_MS)
        } while (SystemClock.elapsedRealtime() < deadline)
        throw portConflict(conflictingGame, "the game activity did not release its ports")
    }

    private fun launchTargetApp() {
        // Throws when the package has no launcher activity.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(game.packageName)
            ?: throw LocationException(
                LocationErrorCode.TARGET_APP_LAUNCH_FAILED,
                "Target app failed to launch",
            )
        try {
            // NEW_TASK is needed because the launch comes from the application context, not an
            // Activity; RESET_TASK_IF_NEEDED brings an existing game task forward in its reset
            // state.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            if (!useDynamicDiscovery && useGameTask) {
                // The token is sent only on the fixed-port path with game tasks enabled, and it is
                // created on first launch. A failed token write is wrapped as a launch failure
                // too.
                launchIntent.putExtra(GAME_TASK_TOKEN_EXTRA, gameTaskToken(game, createIfMissing = true))
            }
            appContext.startActivity(launchIntent)
        } catch (error: Exception) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_LAUNCH_FAILED,
                "Target app failed to launch: ${error.message}",
            )
        }
    }

    companion object {
        private const val TAG = "ArGameLocationHandler"

        private const val DISCOVERY_PROVIDER_CLASS =
            "com.clarkkent.plugin.LocationDiscoveryProvider"

        /** game task 开关 metaData：值为 1 时启用。 */
        private const val GAME_TASK_SWITCH_METADATA = "com.clarkkent.taskSwitch"
        private const val LEGACY_GAME_PACKAGE_EXTRA = "com.api.location.extra.GAME_PACKAGE"
        private const val GAME_TASK_TOKEN_EXTRA = "com.api.location.extra.GAME_TASK_TOKEN"
        const val LEGACY_GAME_TASK_ACTIVITY = "com.api.location.argame.ArGameTaskActivity"
        private const val GAME_TASK_PREFERENCES = "com.api.location.game_task"
        private val gameTaskTokenLock = Any()

        /**
         * 250 ms is the poll step for both release waits. The 3,000 and 2,000 ms values govern
         * only the kill loop, and 8,000 ms governs only the passive wait.
         */
        private const val PORT_RELEASE_RETRY_MS = 250L
        private const val PORT_RELEASE_TIMEOUT_MS = 3_000L
        private const val BACKGROUND_TRANSITION_GRACE_MS = 2_000L
        private const val GAME_CLOSE_TIMEOUT_MS = 8_000L

        private const val START_UPDATE_INTERVAL_MS = 1L

        /** 预期发布者签名证书的 SHA-256 摘要。 */
        private val PUBLISHER_CERTIFICATE_SHA256 =
            "108cdc512314a85e2b13f3426414bb3176dbbcc594d690afc2f6a318b7f00eb0"
                .chunked(2)
                .map { byte -> byte.toInt(16).toByte() }
                .toByteArray()

        /**
         * 判断任务是否为遗留的 game task：任务组件含本应用的 [LEGACY_GAME_TASK_ACTIVITY]，
         * 或 baseIntent 指向某个 [ArGame] 的包名。
         */
        internal fun isLegacyGameTask(
            hostPackageName: String,
            baseIntentPackageName: String?,
            taskComponents: Collection<Pair<String?, String?>>,
        ): Boolean =
            taskComponents.any { (packageName, activityClass) ->
                packageName == hostPackageName && activityClass == LEGACY_GAME_TASK_ACTIVITY
            } || baseIntentPackageName in ArGame.entries.map { it.packageName }

        /** 依次按 extra、baseIntent 包名解析遗留 game task 所属的游戏。 */
        internal fun resolveLegacyTaskGame(
            extraPackage: String?,
            baseIntentPackage: String?,
        ): ArGame? = sequenceOf(extraPackage, baseIntentPackage)
            .mapNotNull { pkg ->
                ArGame.entries.firstOrNull { it.packageName == pkg }
            }.firstOrNull()
    }
}
