package com.api.location

/**
 * Writes the location for one [LocationMode].
 */
interface LocationModeHandler {
    fun start(options: LocationStartOptions)

    fun stop()

    fun setLocation(location: LocationData)

    fun setUpdateInterval(intervalMs: Long)
}
