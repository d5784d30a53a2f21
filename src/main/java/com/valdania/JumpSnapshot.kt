/*
 * Immutable jump-session values and limits; lastJumpAtMilliseconds is null when no time is
 * recorded.
 */
package com.valdania

data class JumpSnapshot(
    val sessionId: Int,
    val position: Int,
    val sequenceLength: Int,
    val autoJumpEnabled: Boolean,
    val canJumpPrevious: Boolean,
    val canJumpNext: Boolean,
    val jumpCount: Int,
    val cooldownSeconds: Int,
    val lastJumpAtMilliseconds: Long?
)
