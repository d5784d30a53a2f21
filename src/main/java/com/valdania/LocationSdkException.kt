/*
 * Exception carrying an optional numeric code reported by the location SDK.
 */
package com.valdania

class LocationSdkException(
    message: String,
    val sdkCode: Int?,
    cause: Throwable? = null,
) : Exception(message, cause)
