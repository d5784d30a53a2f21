package com.api.location.bluetooth

/**
 * One short iAP2 frame found by parseShortIapFrames: offset and size place it in the scanned
 * bytes, and parameter1 is its second parameter byte (0 when the frame has none).
 */
internal data class ParsedIapFrame(
    val command: Int,
    val sequence: Int,
    val offset: Int,
    val size: Int,
    val parameter1: Int
)
