/*
 * Checks version names and a downloaded update file. isValidVersionName accepts dotted runs of
 * digits, and compareVersionNames orders two such names numerically. verifyDownload parses the
 * file through PackageManager and checks that it holds this build's package with the record's
 * version name. It throws an ErrorCodeException with a distinct code at the first check that
 * fails. On success it returns the package name, the long version code and the record's version
 * name.
 */
package com.valdania

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.math.BigInteger

/**
 * Version rules for update candidates and the check of a downloaded update APK.
 */
internal object UpdateVerifier {
    /**
     * Matches 1, 1.2 and 10.0.3; rejects 1., .1, 1..2 and 1.2a.
     */
    private val VERSION_NAME_PATTERN = Regex("[0-9]+(\\.[0-9]+)*")

    fun isValidVersionName(versionName: String): Boolean =
        VERSION_NAME_PATTERN.matches(versionName)

    /**
     * Compares numerically part by part; a missing part counts as 0, so "1.2" equals "1.2.0".
     */
    fun compareVersionNames(left: String, right: String): Int {
        // Expects names that passed isValidVersionName, since a part that is not digits makes
        // toBigInteger throw NumberFormatException.
        val leftParts = left.split('.')
        val rightParts = right.split('.')
        for (index in 0 until maxOf(leftParts.size, rightParts.size)) {
            val comparison =
                (leftParts.getOrNull(index)?.toBigInteger() ?: BigInteger.ZERO)
                    .compareTo(rightParts.getOrNull(index)?.toBigInteger() ?: BigInteger.ZERO)
            if (comparison != 0) {
                return comparison
            }
        }
        return 0
    }

    fun verifyDownload(context: Context, record: AppUpdateRecord): ValidatedAppUpdate {
        val file = File(record.filePath)
        // isFile is false both for a missing path and for a directory, and both are reported as
        // missing.
        if (!file.isFile) {
            throw ErrorCodeException(
                "UPDATE_APK_MISSING",
                "Downloaded APK is missing at ${file.absolutePath}.",
            )
        }

        val packageInfo =
            readArchivePackageInfo(context, file)
                ?: throw ErrorCodeException(
                    "UPDATE_APK_PARSE_FAILED",
                    "PackageManager could not parse APK at ${file.absolutePath}.",
                )
        if (packageInfo.packageName != BuildConfig.APPLICATION_ID) {
            throw ErrorCodeException(
                "UPDATE_APK_PACKAGE_MISMATCH",
                "Downloaded APK package ${packageInfo.packageName} does not match " +
                    "${BuildConfig.APPLICATION_ID}.",
            )
        }
        // This is an exact string comparison, so 1.2 and 1.2.0 count as different here, even
        // though compareVersionNames treats them as equal.
        if (packageInfo.versionName != record.versionName) {
            throw ErrorCodeException(
                "UPDATE_APK_VERSION_MISMATCH",
                "Downloaded APK versionName ${packageInfo.versionName} does not match " +
                    "${record.versionName}.",
            )
        }
        return ValidatedAppUpdate(
            packageName = packageInfo.packageName,
            versionCode = PackageInfoCompat.getLongVersionCode(packageInfo),
            versionName = record.versionName,
        )
    }

    private fun readArchivePackageInfo(context: Context, file: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }
}
