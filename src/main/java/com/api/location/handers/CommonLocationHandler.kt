package com.api.location.handers

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.api.location.LocationData
import com.api.location.LocationErrorCode
import com.api.location.LocationErrorMessage
import com.api.location.LocationException
import com.api.location.LocationModeHandler
import com.api.location.LocationStartOptions
import com.api.location.ProviderPropertiesFactory

/**
 * Common mode: writes the location to Android's GPS test provider, which needs this app to be
 * the device's mock location app.
 */
class CommonLocationHandler(context: Context) : LocationModeHandler {
    private val appContext: Context = context.applicationContext
    private val locationManager: LocationManager =
        checkNotNull(appContext.getSystemService(LocationManager::class.java))

    /** Whether the test provider is added and enabled. */
    private var started = false

    override fun start(options: LocationStartOptions) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw LocationException(
                LocationErrorCode.LOCATION_PERMISSION_DENIED,
                LocationErrorMessage.LOCATION_PERMISSION_DENIED,
            )
        }
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            throw LocationException(
                LocationErrorCode.SYSTEM_LOCATION_DISABLED,
                LocationErrorMessage.SYSTEM_LOCATION_DISABLED,
            )
        }
        if (!isMockLocationApp()) throw mockLocationNotSet(null)
        if (started) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                locationManager.addTestProvider(
                    PROVIDER,
                    ProviderPropertiesFactory.newProviderPropertiesBuilder()
                        .setHasAltitudeSupport(true)
                        .setHasSpeedSupport(true)
                        .setHasBearingSupport(true)
                        .setPowerUsage(android.location.provider.ProviderProperties.POWER_USAGE_LOW)
                        .setAccuracy(android.location.provider.ProviderProperties.ACCURACY_FINE)
                        .build(),
                )
            } else {
                @Suppress("DEPRECATION")
                locationManager.addTestProvider(
                    PROVIDER, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE,
                )
            }
            locationManager.setTestProviderEnabled(PROVIDER, true)
        } catch (error: SecurityException) {
            throw mockLocationNotSet(error)
        } catch (error: RuntimeException) {
            throw LocationException(
                LocationErrorCode.MOCK_LOCATION_SERVICE_START_FAILED,
                "${LocationErrorMessage.MOCK_LOCATION_SERVICE_START_FAILED}: ${error.message}",
                error,
            )
        }
        started = true
    }

    override fun stop() {
        if (!started) return
        started = false
        try {
            locationManager.setTestProviderEnabled(PROVIDER, false)
            locationManager.removeTestProvider(PROVIDER)
        } catch (error: SecurityException) {
            throw mockLocationNotSet(error)
        }
    }

    override fun setLocation(location: LocationData) {
        if (!location.latitude.isFinite() || location.latitude !in -90.0..90.0 ||
            !location.longitude.isFinite() || location.longitude !in -180.0..180.0
        ) {
            throw LocationException(
                LocationErrorCode.INVALID_LOCATION_DATA,
                "${LocationErrorMessage.INVALID_LOCATION_DATA}: ${location.latitude}, ${location.longitude}",
            )
        }
        if (!started) {
            throw LocationException(
                LocationErrorCode.LOCATION_HANDLER_NOT_RUNNING,
                LocationErrorMessage.LOCATION_HANDLER_NOT_RUNNING,
            )
        }
        val mockLocation = Location(PROVIDER).apply {
            latitude = location.latitude
            longitude = location.longitude
            accuracy = ACCURACY_METERS
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        try {
            locationManager.setTestProviderLocation(PROVIDER, mockLocation)
        } catch (error: SecurityException) {
            throw mockLocationNotSet(error)
        }
    }

    /** Each write reaches the provider as it comes, so there is no schedule to change. */
    override fun setUpdateInterval(intervalMs: Long) = Unit

    /** The mock location app op is what Settings' "Select mock location app" grants. */
    private fun isMockLocationApp(): Boolean {
        val appOps = appContext.getSystemService(AppOpsManager::class.java) ?: return true
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), appContext.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), appContext.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun mockLocationNotSet(cause: Throwable?): LocationException =
        LocationException(
            LocationErrorCode.MOCK_LOCATION_NO_SET,
            LocationErrorMessage.MOCK_LOCATION_NO_SET,
            cause,
        )

    private companion object {
        const val PROVIDER = LocationManager.GPS_PROVIDER
        const val ACCURACY_METERS = 3f
    }
}
