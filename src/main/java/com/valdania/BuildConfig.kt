package com.valdania

/**
 * Build constants of the app, as the Android build would generate them.
 */
object BuildConfig {
    const val APPLICATION_ID = "com.example.valdania"
}
