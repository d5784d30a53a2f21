/*
 * Single-method fun interface, so a lambda can receive every published snapshot.
 */
package com.valdania

/** Receives every movement snapshot the engine publishes. */
fun interface TrackingListener {
    fun onTrackingChanged(snapshot: MovementSnapshot)
}
