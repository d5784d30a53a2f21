/*
 * Single-method fun interface, so a Kotlin lambda can be passed where it is expected.
 */
package com.valdania

/** A callback without arguments. */
fun interface SimpleCallback {
    fun onComplete()
}
