/*
 * Wraps the location runtime for the movement engine, running each call through sdkCall. sdkCall
 * turns a LocationException into a LocationSdkException with the same code and the original as its
 * cause. Game mode goes through startWithMode, which stores the application context first; the
 * disconnect listener later uses that context to post a report to the main thread. Common-mode
 * calls go straight to the runtime, and the coordinate reads return null when the runtime has no
 * location.
 */
package com.valdania

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.api.location.LocationData
import com.api.location.LocationException
import com.api.location.LocationMode
import com.api.location.LocationRuntime
import com.api.location.LocationStartOptions

/**
 * The engine's only way to the location SDK. Every SDK failure leaves here as a
 * LocationSdkException that carries the SDK's error code.
 */
internal object LocationSdkBridge {
    /**
     * Written in startWithMode and read on the runtime's thread by the listener, hence volatile;
     * while it is null, disconnect reports are dropped.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * The runtime calls this with its own lock held, so the engine is told on the main thread and
     * never takes its lock inside the runtime's.
     */
    private val gameDisconnectListener: (LocationMode) -> Unit = { mode ->
        appContext?.let { context ->
            Handler(Looper.getMainLooper()).post { MovementEngine.reportGameDisconnected(context, mode.value) }
        }
    }

    /** Starts the runtime in its current mode unless it is already running. */
    fun startRuntime(context: Context) = sdkCall {
        // The isRunning check means repeated calls start the runtime only when it is not running.
        if (!LocationRuntime.isRunning) LocationRuntime.start(context)
    }

    fun setCoordinate(context: Context, coordinate: MovementCoordinate) = sdkCall {
        // LocationData is filled by name because its latitude and longitude fields are in the
        // reverse order from MovementCoordinate's longitude-first order.
        LocationRuntime.setLocation(
            context,
            LocationData(latitude = coordinate.latitude, longitude = coordinate.longitude),
        )
    }

    fun getLocationIfRunning(): MovementCoordinate? =
        if (LocationRuntime.isRunning) getCurrentCoordinate() else null

    /**
     * Converts back into MovementCoordinate's longitude-first order.
     */
    fun getCurrentCoordinate(): MovementCoordinate? =
        LocationRuntime.location?.let { MovementCoordinate(it.longitude, it.latitude) }

    fun startWithMode(context: Context, mode: LocationMode, targetAppVersion: String) = sdkCall {
        // The application context, not the caller's, is stored, so the kept reference does not tie
        // the listener to an activity.
        appContext = context.applicationContext
        LocationRuntime.addGameDisconnectListener(gameDisconnectListener)
        LocationRuntime.start(context, LocationStartOptions(targetAppVersion = targetAppVersion), mode)
    }

    /** Switches the runtime back to common mode; it runs again at the next startRuntime. */
    fun enableCommonMode(context: Context) = sdkCall {
        LocationRuntime.setMode(context, LocationMode.COMMON)
    }

    /**
     * Because it is inline, the whole action body is covered; a LocationException is converted and
     * any other exception passes through unchanged.
     */
    private inline fun <T> sdkCall(action: () -> T): T =
        try {
            action()
        } catch (error: LocationException) {
            // A fixed message is used when the SDK exception carries none.
            throw LocationSdkException(error.message ?: "Location SDK call failed.", error.code, error)
        }
}
