/*
 * Download metadata that GameApkStore saves, including packageName; no field is nullable.
 */
package com.valdania

data class GameApkRecord(
    val apkUrl: String,
    val downloadId: Long,
    val filePath: String,
    val packageName: String,
    val versionName: String
)
