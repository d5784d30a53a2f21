package com.valdania

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Answers the device's own location: the newest fix that Android's LocationManager holds. */
class DeviceLocationModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun getLastKnownLocation(promise: Promise) {
    val granted =
      listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ContextCompat.checkSelfPermission(reactContext, it) == PackageManager.PERMISSION_GRANTED
      }
    if (!granted) {
      promise.reject(PERMISSION_DENIED_ERROR_CODE, "Location permission is not granted.")
      return
    }
    try {
      val locationManager = reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val location: Location? =
        locationManager.getProviders(true)
          .mapNotNull { locationManager.getLastKnownLocation(it) }
          .maxByOrNull { it.time }
      if (location == null) {
        promise.reject(LOCATION_UNAVAILABLE_ERROR_CODE, "Device location is unavailable.")
        return
      }
      promise.resolve(
        Arguments.createMap().apply {
          putDouble("latitude", location.latitude)
          putDouble("longitude", location.longitude)
          putDouble("accuracy", location.accuracy.toDouble())
          putDouble("timestamp", location.time.toDouble())
        }
      )
    } catch (error: Exception) {
      promise.reject(LOCATION_FAILED_ERROR_CODE, "Unable to read the device location.", error)
    }
  }

  companion object {
    const val MODULE_NAME = "DeviceLocation"
    private const val PERMISSION_DENIED_ERROR_CODE = "DEVICE_LOCATION_PERMISSION_DENIED"
    private const val LOCATION_UNAVAILABLE_ERROR_CODE = "DEVICE_LOCATION_UNAVAILABLE"
    private const val LOCATION_FAILED_ERROR_CODE = "DEVICE_LOCATION_FAILED"
  }
}
