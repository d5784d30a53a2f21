/*
 * Keeps one process-wide location state behind a single lock and routes start, stop, mode,
 * interval and location requests either to a lazily created LocationController or, when that
 * controller has a game handler, to the ArGameConnection its monitor call returns. The connection
 * reports back through locationApplied, which records the confirmed location, and connectionLost,
 * which drops the connection, disconnects the handler, stops the game service and passes the
 * current mode to disconnect listeners. Requests that may finish later return futures that
 * awaitUpdate waits on after the lock is released. Joystick moves become new coordinates and are
 * then submitted like any other location.
 */
package com.api.location

import android.content.Context
import android.util.Log
import com.api.location.argame.ArGameConnection
import com.api.location.handers.ArGameLocationHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutionException
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Internal process-wide registry for the location runtime state.
 */
internal object LocationRuntime {

    private const val TAG = "LocationRuntime"
    /**
     * Also used for longitude, scaled by the cosine of the latitude.
     */
    private const val METERS_PER_LATITUDE_DEGREE = 111_320.0
    /**
     * Near the poles, the east step is divided by at least 1113.2 meters per degree rather than by
     * nearly zero.
     */
    private const val MIN_LONGITUDE_SCALE = 0.01

    /**
     * Guards every var field below; the listener set is concurrent and is not guarded by it.
     */
    private val lock = Any()
    private var controller: LocationController? = null
    private var gameConnection: ArGameConnection? = null
    private var currentMode: LocationMode = LocationMode.COMMON
    private var currentLocation: LocationData? = null
    /**
     * Stored even while stopped, and handed to the controller when start runs without a game
     * handler.
     */
    private var updateIntervalMs: Long = 50L
    private var running = false
    /**
     * Lets notifyDisconnected iterate while listeners are added or removed, and ignores adding the
     * same listener twice.
     */
    private val gameDisconnectListeners = CopyOnWriteArraySet<(LocationMode) -> Unit>()

    val mode: LocationMode
        get() = synchronized(lock) { currentMode }

    val location: LocationData?
        get() = synchronized(lock) { currentLocation }

    val isRunning: Boolean
        get() = synchronized(lock) { running }

    fun start(
        context: Context,
        options: LocationStartOptions = LocationStartOptions(),
        mode: LocationMode? = null,
    ): Unit = synchronized(lock) {
        mode?.let { setMode(context, it) }
        val activeController = controller(context)
        val gameHandler = activeController.gameHandler
        // On failure, the old interval and confirmed location are used to resume monitoring; on
        // success, its confirmed location seeds the new connection.
        val previousConnection = gameConnection
        cancelGameConnection()
        val appContext = context.applicationContext
        try {
            activeController.start(options)
        } catch (exception: Exception) {
            // Recovery is tried only if a connection existed before; the exception is rethrown
            // whether monitoring resumes or the disconnect is reported.
            if (previousConnection != null && gameHandler != null) {
                if (gameHandler.checkConnection()) {
                    monitor(
                        appContext = appContext,
                        handler = gameHandler,
                        intervalMs = previousConnection.confirmedInterval,
                        confirmedLocation = previousConnection.confirmedLocation,
                    )
                    running = true
                } else notifyDisconnected(appContext)
            }
            throw exception
        }
        // With a game handler, the handler's applied start interval is used instead of the stored
        // one.
        if (gameHandler == null) {
            activeController.setUpdateInterval(updateIntervalMs)
        } else {
            monitor(
                appContext = appContext,
                handler = gameHandler,
                intervalMs = gameHandler.appliedStartInterval,
                confirmedLocation = previousConnection?.confirmedLocation,
            )
        }
        running = true
    }

    fun stop(context: Context): Unit = synchronized(lock) {
        // Dropped first, so later callbacks from that connection fail the identity checks and are
        // ignored.
        cancelGameConnection()
        controller(context).stop()
        running = false
    }

    fun setMode(context: Context, newMode: LocationMode): Unit = synchronized(lock) {
        // Asking for the current mode changes nothing, and running keeps its value.
        if (currentMode == newMode) return
        cancelGameConnection()
        try {
            controller(context).setMode(newMode)
        } finally {
            currentMode = newMode
            running = false
        }
    }

    fun setLocation(
        context: Context,
        data: LocationData,
    ) = awaitUpdate(submitLocation(context, data, "native"))

    /**
     * The returns inside the lock exit the whole method, so only a connection's future is awaited;
     * when stopped or without a connection, nothing is waited on.
     */
    fun setUpdateInterval(context: Context, updateIntervalMs: Long): Unit = awaitUpdate(synchronized(lock) {
        // Zero or negative values throw IllegalArgumentException and are not stored.
        require(updateIntervalMs > 0) { "Update interval must be greater than zero" }
        this.updateIntervalMs = updateIntervalMs
        if (!running) return
        gameConnection?.setInterval(updateIntervalMs, "native/PC")
            ?: return controller(context).setUpdateInterval(updateIntervalMs)
    })

    fun moveBy(
        context: Context,
        east: Double,
        north: Double,
        seconds: Double,
        fullSpeedMetersPerSecond: Double,
    ) {
        // A null result skips the move without any error.
        submitMoveBy(context, east, north, seconds, fullSpeedMetersPerSecond)?.let(::awaitUpdate)
    }

    fun restoreOriginalLocation(context: Context): Unit = synchronized(lock) {
        controller(context).restoreOriginalLocation()
        running = false
        currentLocation = null
    }

    /**
     * Created once with the application context; every caller here already holds the lock.
     */
    private fun controller(context: Context): LocationController =
        controller ?: LocationController(context.applicationContext).also { controller = it }

    internal fun addGameDisconnectListener(listener: (LocationMode) -> Unit) {
        gameDisconnectListeners.add(listener)
    }

    internal fun removeGameDisconnectListener(listener: (LocationMode) -> Unit) {
        gameDisconnectListeners.remove(listener)
    }

    /**
     * Blocks the calling thread until completion and rethrows the underlying cause instead of the
     * wrapper.
     */
    internal fun awaitUpdate(result: CompletableFuture<Unit>) {
        try {
            result.get()
        } catch (exception: ExecutionException) {
            throw exception.cause ?: exception
        }
    }

    internal fun submitLocation(
        context: Context,
        data: LocationData,
        source: String,
    ): CompletableFuture<Unit> = synchronized(lock) {
        // With a connection, currentLocation changes only later, through locationApplied; without
        // one, the controller is set at once and a completed future is returned.
        gameConnection?.setLocation(data, source)
            ?: run {
                controller(context).setLocation(data)
                currentLocation = data
                CompletableFuture.completedFuture(Unit)
            }
    }

    internal fun submitMoveBy(
        context: Context,
        east: Double,
        north: Double,
        seconds: Double,
        fullSpeedMetersPerSecond: Double,
    ): CompletableFuture<Unit>? = synchronized(lock) {
        if (!running) return null
        val connection = gameConnection
        // The connection can refuse moves from its confirmed location.
        if (connection != null && !connection.canMoveFromConfirmedLocation()) return null
        val current = currentLocation ?: return null
        // Scale the joystick vector to a step in meters, then convert that step to degrees.
        val magnitude = hypot(east, north)
        val strength = magnitude.coerceAtMost(1.0)
        // This also prevents dividing by a zero magnitude below.
        if (strength <= 0.0) return null
        // Example: east 0.6 and north 0.8 give strength 1. In 1 s at 1.4 m/s, that is
        // 1.12 m north, about 0.00001006 degrees of latitude. A longer vector, such as a square
        // stick's full diagonal, keeps its direction at strength 1.
        val distanceMeters = seconds * fullSpeedMetersPerSecond * strength
        val scaledNorth = north / magnitude * distanceMeters
        val scaledEast = east / magnitude * distanceMeters
        // At latitude 60 degrees, the scale is 0.5, so a 0.84 m east step adds 0.84 / 55660, about
        // 0.0000151 degrees of longitude.
        val longitudeScale = cos(Math.toRadians(current.latitude)).coerceAtLeast(MIN_LONGITUDE_SCALE)
        // Latitude is clamped rather than wrapped, so moving north at 90 degrees stays at 90.
        val nextLocation = LocationData(
            latitude = (current.latitude + scaledNorth / METERS_PER_LATITUDE_DEGREE)
                .coerceIn(-90.0, 90.0),
            longitude = wrapLongitude(
                current.longitude + scaledEast / (METERS_PER_LATITUDE_DEGREE * longitudeScale),
            ),
        )
        submitLocation(context, nextLocation, "joystick")
    }

    private fun monitor(
        appContext: Context,
        handler: ArGameLocationHandler,
        intervalMs: Long?,
        confirmedLocation: LocationData?,
    ) {
        // Both callbacks receive their connection, which lets stale connections be told apart from
        // the current one.
        gameConnection = handler.monitor(
            intervalMs,
            confirmedLocation,
            ::locationApplied,
            { connection, error -> connectionLost(appContext, connection, error) },
        )
    }

    private fun connectionLost(
        appContext: Context,
        connection: ArGameConnection,
        exception: LocationException,
    ) { synchronized(lock) {
        // Ignores losses reported by a connection that was already replaced or cancelled.
        if (gameConnection !== connection) return
        gameConnection = null
        connection.cancel(exception)
        controller(appContext).gameHandler?.disconnect()
        notifyDisconnected(appContext)
    } }

    private fun locationApplied(connection: ArGameConnection, location: LocationData) {
        synchronized(lock) {
            // Updates from a replaced connection are dropped.
            if (gameConnection === connection) currentLocation = location
        }
    }

    /**
     * Runs with the lock held, and listeners are called under it as well. A failure to stop the
     * service is logged, so listeners are still notified.
     */
    private fun notifyDisconnected(appContext: Context) {
        running = false
        runCatching { ArGameLocationService.stopAll(appContext) }
            .onFailure { error -> Log.w(TAG, "Failed to stop the AR game location service after disconnect", error) }
        gameDisconnectListeners.forEach { it(currentMode) }
    }

    private fun cancelGameConnection() {
        val connection = gameConnection ?: return
        // Cleared before cancel, so a loss reported during cancel fails the identity check.
        gameConnection = null
        running = false
        connection.cancel()
    }

    private fun wrapLongitude(longitude: Double): Double {
        var normalized = longitude
        // For example, 190.5 becomes -169.5 and -200 becomes 160; each loop removes one full turn
        // per pass.
        while (normalized > 180.0) normalized -= 360.0
        while (normalized < -180.0) normalized += 360.0
        return normalized
    }
}
