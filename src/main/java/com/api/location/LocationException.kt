package com.api.location

/**
 * A failure of the location SDK; code is one of [LocationErrorCode].
 */
class LocationException @JvmOverloads constructor(
    val code: Int,
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
