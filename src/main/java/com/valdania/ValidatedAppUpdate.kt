/*
 * Holds the package name, numeric version code and version name of an app update.
 */
package com.valdania

internal data class ValidatedAppUpdate(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
)
