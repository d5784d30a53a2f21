package com.valdania

/**
 * Download metadata that AppUpdateStore saves; only releaseNotesUrl may be null.
 */
data class AppUpdateRecord(
    val apkUrl: String,
    val downloadId: Long,
    val filePath: String,
    val releaseNotesUrl: String?,
    val versionName: String
)
