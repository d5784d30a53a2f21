package com.valdania

import com.api.location.LocationMode
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * React Native bridge to MovementEngine. Each promise-based call is queued on a worker thread
 * rather than the JS thread. It resolves with the engine's snapshot, so the caller always gets the
 * state that results from its own call.
 */
class MovementEngineModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    /**
     * A single thread runs engine calls one at a time, in the order JS issued them.
     */
    private val executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MovementEngineModule")
        }

    /**
     * Game-mode start and stop get their own thread, so a slow game-mode call doesn't hold up
     * queued movement calls. They stay ordered only among themselves.
     */
    private val gameExecutor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MovementEngineGameMode")
        }

    /**
     * Held in a field so the same instance can be passed to clearSnapshotListener during teardown.
     */
    private val snapshotListener =
        TrackingListener { snapshot ->
            emitSnapshot(snapshot)
        }

    init {
        MovementEngine.setSnapshotListener(snapshotListener)
    }

    override fun getName(): String = MODULE_NAME

    /**
     * The listener is detached first so no snapshot is emitted into a context being torn down.
     * shutdown() lets already queued actions finish and does not interrupt them.
     */
    override fun invalidate() {
        MovementEngine.clearSnapshotListener(snapshotListener)
        MovementEngine.clearExternalMovement()
        executor.shutdown()
        gameExecutor.shutdown()
        super.invalidate()
    }

    /**
     * NativeEventEmitter on the JS side calls addListener and removeListeners. Snapshots are
     * emitted whether or not anything subscribed, so both are no-ops.
     */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    @ReactMethod
    fun removeListeners(count: Int) = Unit

    @ReactMethod
    fun getState(promise: Promise) {
        run(promise) {
            MovementEngine.getSnapshot()
        }
    }

    @ReactMethod
    fun setSpeed(speedMetresPerSecond: Double, promise: Promise) {
        run(promise) {
            MovementEngine.setSpeed(reactContext, speedMetresPerSecond)
        }
    }

    @ReactMethod
    fun setRealisticSpeedEnabled(enabled: Boolean, promise: Promise) {
        run(promise) {
            MovementEngine.setRealisticSpeedEnabled(reactContext, enabled)
        }
    }

    @ReactMethod
    fun setLocationFluctuationEnabled(enabled: Boolean, promise: Promise) {
        run(promise) {
            MovementEngine.setFluctuationEnabled(reactContext, enabled)
        }
    }

    @ReactMethod
    fun startPath(
        coordinates: ReadableArray,
        options: ReadableMap,
        promise: Promise,
    ) {
        run(promise) {
            MovementEngine.startPath(
                context = reactContext,
                coordinates = readCoordinates(coordinates),
                direction = MovementDirection.fromLabel(readString(options, "direction")),
                loops = readInt(options, "loopCount"),
                speedMetresPerSecond = readDouble(options, "speedMetresPerSecond"),
            )
        }
    }

    @ReactMethod
    fun pause(promise: Promise) {
        run(promise) {
            MovementEngine.pauseMovement(reactContext)
        }
    }

    @ReactMethod
    fun resume(promise: Promise) {
        run(promise) {
            MovementEngine.resumePath(reactContext)
        }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        run(promise) {
            MovementEngine.stopMovement(reactContext)
        }
    }

    @ReactMethod
    fun startJump(
        coordinates: ReadableArray,
        options: ReadableMap,
        promise: Promise,
    ) {
        run(promise) {
            MovementEngine.startJump(
                context = reactContext,
                points = readCoordinates(coordinates),
                direction = MovementDirection.fromLabel(readString(options, "direction")),
                loopCount = readInt(options, "loopCount"),
                startsAtFirstPoint = readBoolean(options, "startsAtFirstPoint"),
                autoJumpEnabled = readBoolean(options, "autoJumpEnabled"),
                currentCoordinate = readNullableCoordinate(options, "origin"),
            )
        }
    }

    @ReactMethod
    fun beginLocationOverride(promise: Promise) {
        run(promise) {
            MovementEngine.startExternalMovement(reactContext)
        }
    }

    @ReactMethod
    fun finishLocationOverride(promise: Promise) {
        run(promise) {
            MovementEngine.stopExternalMovement(reactContext)
        }
    }

    @ReactMethod
    fun startJoystick(
        origin: ReadableArray?,
        mapBearingDegrees: Double,
        promise: Promise,
    ) {
        run(promise) {
            MovementEngine.startJoystick(
                reactContext,
                origin?.let { readCoordinate(it, "Joystick origin") },
                JoystickPreferences(reactContext).speedMetresPerSecond,
                mapBearingDegrees,
            )
        }
    }

    @ReactMethod
    fun stopJoystick(promise: Promise) {
        run(promise) {
            JoystickEngineBridge.stopJoystick(reactContext, null)
        }
    }

    /**
     * This runs directly on the calling thread, not through the executor, so it is not ordered
     * with queued calls. It also has no promise, so nothing reports back to JS.
     */
    @ReactMethod
    fun setJoystickMapBearing(mapBearingDegrees: Double) {
        // NaN and infinite bearings are ignored
        if (!mapBearingDegrees.isFinite()) return
        MovementEngine.setBearing(mapBearingDegrees)
    }

    @ReactMethod
    fun jumpPrevious(promise: Promise) {
        run(promise) {
            MovementEngine.jumpPrevious(reactContext)
        }
    }

    @ReactMethod
    fun jumpNext(promise: Promise) {
        run(promise) {
            MovementEngine.jumpNext(reactContext)
        }
    }

    @ReactMethod
    fun setAutoJumpEnabled(enabled: Boolean, promise: Promise) {
        run(promise) { MovementEngine.setAutoJumpEnabled(reactContext, enabled) }
    }

    @ReactMethod
    fun startGameMode(
        mode: String,
        targetAppVersion: String,
        promise: Promise,
    ) {
        // The mode string must equal a LocationMode value exactly. Any other string rejects with
        // MOVEMENT_INVALID_ARGUMENT.
        run(promise, gameExecutor) {
            val locationMode = LocationMode.entries.firstOrNull { it.value == mode }
                ?: throw IllegalArgumentException("Unknown game location mode $mode.")
            MovementEngine.startGameMode(reactContext, locationMode, targetAppVersion)
        }
    }

    @ReactMethod
    fun stopGameMode(promise: Promise) {
        run(promise, gameExecutor) {
            MovementEngine.stopGameMode(reactContext)
        }
    }

    @ReactMethod
    fun reportGameDisconnected(mode: String, promise: Promise) {
        run(promise) {
            MovementEngine.reportGameDisconnected(reactContext, mode)
        }
    }

    // Runs the action on the given executor and settles the promise with the resulting snapshot
    // or a rejection code matching the failure type.
    private fun run(
        promise: Promise,
        executor: ExecutorService = this.executor,
        action: () -> MovementSnapshot,
    ) {
        // Catch order matters. IllegalArgumentException and IllegalStateException are
        // RuntimeExceptions, so they must come before the generic catch to keep their own codes.
        // Only RuntimeException and its subclasses become rejections.
        executor.execute {
            try {
                promise.resolve(action.invoke().toWritableMap())
            } catch (error: LocationSdkException) {
                val userInfo = Arguments.createMap()
                // A null code is written explicitly so JS always finds the sdkCode key in
                // userInfo.
                if (error.sdkCode == null) {
                    userInfo.putNull("sdkCode")
                } else {
                    userInfo.putInt("sdkCode", error.sdkCode)
                }
                promise.reject(LOCATION_FAILED_ERROR, error.message, error, userInfo)
            } catch (error: IllegalArgumentException) {
                promise.reject(INVALID_ARGUMENT_ERROR, error.message, error)
            } catch (error: IllegalStateException) {
                promise.reject(INVALID_STATE_ERROR, error.message, error)
            } catch (error: RuntimeException) {
                promise.reject(OPERATION_FAILED_ERROR, error.message, error)
            }
        }
    }

    /**
     * Each entry is checked in order, and the first bad one rejects with its index. An empty array
     * yields an empty list here.
     */
    private fun readCoordinates(array: ReadableArray): List<MovementCoordinate> =
        (0 until array.size()).map { index ->
            if (array.getType(index) != ReadableType.Array) {
                throw IllegalArgumentException("Movement coordinate $index must be a [longitude, latitude] array.")
            }
            val pair = array.getArray(index)
                ?: throw IllegalArgumentException("Movement coordinate $index is missing.")
            readCoordinate(pair, "Movement coordinate $index")
        }

    /**
     * Order is [longitude, latitude]. Extra or missing elements are rejected, but values are not
     * range-checked here.
     */
    private fun readCoordinate(array: ReadableArray, label: String): MovementCoordinate {
        val valid =
            array.size() == 2 &&
                array.getType(0) == ReadableType.Number &&
                array.getType(1) == ReadableType.Number
        if (!valid) {
            throw IllegalArgumentException("$label must be a [longitude, latitude] array.")
        }
        return MovementCoordinate(array.getDouble(0), array.getDouble(1))
    }

    private fun readNullableCoordinate(map: ReadableMap, key: String): MovementCoordinate? {
        // A missing key and an explicit null both mean no origin.
        if (!map.hasKey(key) || map.getType(key) == ReadableType.Null) return null
        if (map.getType(key) != ReadableType.Array) {
            throw IllegalArgumentException("Movement option $key must be a [longitude, latitude] array or null.")
        }
        // The type check above guarantees an array at this key.
        return readCoordinate(map.getArray(key)!!, "Movement option $key")
    }

    private fun readDouble(map: ReadableMap, key: String): Double {
        if (!map.hasKey(key) || map.getType(key) != ReadableType.Number) {
            throw IllegalArgumentException("Movement option $key must be a number.")
        }
        return map.getDouble(key)
    }

    private fun readInt(map: ReadableMap, key: String): Int {
        // 3.0 gives 3. 2.5 is rejected, and so is 3e9, which is above Int.MAX_VALUE. NaN and
        // infinities also fail, because their % 1.0 is NaN.
        val value = readDouble(map, key)
        if (value % 1.0 != 0.0 || value !in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) {
            throw IllegalArgumentException("Movement option $key must be an integer.")
        }
        return value.toInt()
    }

    private fun readBoolean(map: ReadableMap, key: String): Boolean {
        if (!map.hasKey(key) || map.getType(key) != ReadableType.Boolean) {
            throw IllegalArgumentException("Movement option $key must be a boolean.")
        }
        return map.getBoolean(key)
    }

    /**
     * An empty string passes this check. Its meaning is left to the caller.
     */
    private fun readString(map: ReadableMap, key: String): String {
        if (!map.hasKey(key) || map.getType(key) != ReadableType.String) {
            throw IllegalArgumentException("Movement option $key must be a string.")
        }
        return map.getString(key)!!
    }

    /**
     * Snapshots can arrive after a reload or teardown, when there is no JS instance to receive
     * them; those are dropped.
     */
    private fun emitSnapshot(snapshot: MovementSnapshot) {
        if (!reactContext.hasActiveReactInstance()) {
            return
        }
        // Emit failures are swallowed so the engine's listener callback never throws back into the
        // engine.
        runCatching {
            reactContext.getJSModule(
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
            ).emit(SNAPSHOT_EVENT, snapshot.toWritableMap())
        }
    }

    private fun MovementCoordinate.toWritableArray(): WritableArray =
        Arguments.createArray().apply {
            pushDouble(longitude)
            pushDouble(latitude)
        }

    private fun MovementSnapshot.toWritableMap(): WritableMap =
        Arguments.createMap().apply {
            // Bridge maps have no 64-bit integer type. A double stays exact up to 2^53.
            putDouble("sequence", sequence.toDouble())
            putString("status", status)
            putString("activeWriter", activeWriter)
            // Null fields are written as explicit nulls so every key is present in every snapshot
            // event.
            direction?.let { putString("direction", it) }
                ?: putNull("direction")
            putInt("loopCount", loopCount)
            putInt("loopIndex", loopIndex)
            putDouble("speedMetresPerSecond", speedMetresPerSecond)
            putDouble("actualSpeedMetresPerSecond", actualSpeedMetresPerSecond)
            putDouble("loopDistanceMetres", loopDistanceMetres)
            putDouble("totalDistanceMetres", totalDistanceMetres)
            putDouble("travelledDistanceMetres", travelledDistanceMetres)
            putDouble("progress", progress)
            coordinate?.let { putArray("coordinate", it.toWritableArray()) }
                ?: putNull("coordinate")
            putArray(
                "routeCoordinates",
                Arguments.createArray().apply {
                    routeCoordinates.forEach { pushArray(it.toWritableArray()) }
                },
            )
            errorMessage?.let { putString("errorMessage", it) }
                ?: putNull("errorMessage")
            errorSdkCode?.let { putInt("errorSdkCode", it) }
                ?: putNull("errorSdkCode")
            putBoolean("realisticSpeedEnabled", realisticSpeedEnabled)
            putBoolean("locationFluctuationEnabled", locationFluctuationEnabled)
            fluctuationCenter?.let { putArray("fluctuationCenter", it.toWritableArray()) }
                ?: putNull("fluctuationCenter")
            fluctuationErrorMessage?.let { putString("fluctuationErrorMessage", it) }
                ?: putNull("fluctuationErrorMessage")
            fluctuationErrorSdkCode?.let { putInt("fluctuationErrorSdkCode", it) }
                ?: putNull("fluctuationErrorSdkCode")
            jump?.let { putMap("jump", it.toWritableMap()) } ?: putNull("jump")
            game?.let { result ->
                putMap(
                    "game",
                    Arguments.createMap().apply {
                        putString("mode", result.modeValue)
                        putString("status", result.status.value)
                    },
                )
            } ?: putNull("game")
            joystick?.let { putMap("joystick", it.toWritableMap()) } ?: putNull("joystick")
        }

    private fun JoystickSnapshot.toWritableMap(): WritableMap =
        Arguments.createMap().apply {
            putBoolean("isMoving", isMoving)
            putBoolean("isAutoForward", isAutoForward)
            putDouble("speedMetresPerSecond", speedMetresPerSecond)
            putDouble("actualSpeedMetresPerSecond", actualSpeedMetresPerSecond)
            errorMessage?.let { putString("errorMessage", it) }
                ?: putNull("errorMessage")
            errorSdkCode?.let { putInt("errorSdkCode", it) }
                ?: putNull("errorSdkCode")
        }

    private fun JumpSnapshot.toWritableMap(): WritableMap =
        Arguments.createMap().apply {
            putInt("sessionId", sessionId)
            putInt("position", position)
            putInt("sequenceLength", sequenceLength)
            putBoolean("autoJumpEnabled", autoJumpEnabled)
            putBoolean("canJumpPrevious", canJumpPrevious)
            putBoolean("canJumpNext", canJumpNext)
            putInt("jumpCount", jumpCount)
            putInt("cooldownSeconds", cooldownSeconds)
            // Sent as a double because millisecond timestamps exceed Int range. They stay exact
            // well within 2^53.
            lastJumpAtMilliseconds?.let { putDouble("lastJumpAtMilliseconds", it.toDouble()) }
                ?: putNull("lastJumpAtMilliseconds")
        }

    companion object {
        /**
         * MODULE_NAME is the name JS looks the module up by, and SNAPSHOT_EVENT must match the JS
         * subscription. Renaming either breaks the JS side.
         */
        const val MODULE_NAME = "MovementEngine"
        const val SNAPSHOT_EVENT = "MovementEngineSnapshot"
        /**
         * These codes arrive as error.code in JS rejections, so JS handlers depend on the exact
         * strings.
         */
        private const val INVALID_ARGUMENT_ERROR = "MOVEMENT_INVALID_ARGUMENT"
        private const val INVALID_STATE_ERROR = "MOVEMENT_INVALID_STATE"
        private const val LOCATION_FAILED_ERROR = "MOVEMENT_LOCATION_FAILED"
        private const val OPERATION_FAILED_ERROR = "MOVEMENT_OPERATION_FAILED"
    }
}
