package com.api.location.bluetooth

import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

internal fun Byte.u(): Int = toInt() and 0xff

internal fun Long.toNanos(): Long = this * 1_000_000L

internal fun bytes(vararg values: Int): ByteArray = ByteArray(values.size) { values[it].toByte() }

internal fun finishPacket(packet: ByteArray): ByteArray {
    // The last byte stores the checksum of bytes 1 up to the last byte; byte 0 is not included.
    packet[packet.lastIndex] = frameChecksum(packet, 1, packet.lastIndex)
    return packet
}

internal fun frameChecksum(bytes: ByteArray, start: Int, end: Int): Byte {
    var total = 0
    for (index in start until end) total = (total + bytes[index].u()) and 0xff
    // The sum mod 256 is negated: a sum of 0x12 gives 0xEE, and the covered bytes plus this one
    // sum to zero.
    return (-total).toByte()
}

/** Frames end with a two's-complement checksum byte, so the bytes of a valid frame sum to zero. */
internal fun checksumIsZero(bytes: ByteArray, start: Int, end: Int): Boolean {
    var total = 0
    for (index in start until end) total = (total + bytes[index].u()) and 0xff
    return total == 0
}

fun createBluetoothAccessoryProtocol(deviceName: String, timeoutMilliseconds: Long): BluetoothAccessoryProtocol? {
    // Returns null for a non-positive timeout and for any device name not listed.
    if (timeoutMilliseconds <= 0L) return null
    return when (deviceName) {
        "TK-M0" -> LocationDeviceProtocolAdapter(
            DualIap2LocationDevice(), Framing.IAP2, false, true, 200L, timeoutMilliseconds
        )
        "TK-M1" -> LocationDeviceProtocolAdapter(
            Tkm1LocationDevice(), Framing.FF5A, true, false, 0L, timeoutMilliseconds
        )
        "TK-M2" -> LocationDeviceProtocolAdapter(
            DualIap2LocationDevice(), Framing.IAP2, false, true, 50L, timeoutMilliseconds
        )
        else -> null
    }
}

/**
 * Keeps the request frames whose matching response (same response command and sequence)
 * is missing from [responses].
 */
fun filterUnansweredDualIapRequests(requests: ByteArray, responses: ByteArray): ByteArray {
    val parsedRequests = parseShortIapFrames(requests)
    val parsedResponses = parseShortIapFrames(responses)
    return buildList {
        parsedRequests.forEach { request ->
            val responseCommand = when (request.command) {
                // Each request maps to its response command. Requests with other commands never
                // appear in the result.
                0x0e01 -> 0x0e02
                0x0e03 -> 0x0e04
                0x0e05, 0x0e08 -> 0x0e00
                else -> return@forEach
            }
            val answered = parsedResponses.any { response ->
                response.command == responseCommand &&
                    response.sequence == request.sequence &&
                    (responseCommand != 0x0e00 || response.parameter1 == request.command and 0xff)
            }
            if (!answered) addAll(requests.copyOfRange(request.offset, request.offset + request.size).toList())
        }
    }.toByteArray()
}

internal fun parseShortIapFrames(bytes: ByteArray): List<ParsedIapFrame> {
    val frames = ArrayList<ParsedIapFrame>()
    var offset = 0
    while (offset + 7 <= bytes.size) {
        // Scans for the 0x55 start byte. A rejected candidate moves ahead by only one byte, so a
        // real frame after a false start is still found.
        val start = (offset until bytes.size).firstOrNull { bytes[it].u() == 0x55 } ?: break
        if (start + 7 > bytes.size || bytes[start + 1].u() == 0) {
            offset = start + 1
            continue
        }
        // The length byte counts the bytes after the first three: a length of 5 gives an 8-byte
        // frame.
        val frameSize = 3 + bytes[start + 1].u()
        // The checksum covers the length byte through the frame's last byte.
        if (frameSize < 7 || start + frameSize > bytes.size || !checksumIsZero(bytes, start + 1, start + frameSize)) {
            offset = start + 1
            continue
        }
        frames += ParsedIapFrame(
            command = (bytes[start + 2].u() shl 8) or bytes[start + 3].u(),
            sequence = (bytes[start + 4].u() shl 8) or bytes[start + 5].u(),
            offset = start,
            size = frameSize,
            parameter1 = if (frameSize >= 8) bytes[start + 7].u() else 0
        )
        offset = start + frameSize
    }
    return frames
}

internal val UTC: TimeZone = TimeZone.getTimeZone("UTC")

internal fun nmeaSentence(body: String): String {
    // The XOR is written as two uppercase hex digits: 0xA becomes "0A".
    val checksum = nmeaChecksum(body).toString(16).uppercase(Locale.US).padStart(2, '0')
    // The '$' and the checksum are outside the XOR.
    return "${'$'}$body*$checksum"
}

internal fun nmeaChecksum(body: String): Int {
    var checksum = 0
    for (character in body) checksum = checksum xor character.code
    return checksum
}

internal fun nmeaCoordinate(value: Double, isLatitude: Boolean, fractionDigits: Int): String {
    val magnitude = abs(value)
    val degrees = magnitude.toInt()
    // The sign is dropped. For example, 37.5 with 4 fraction digits gives "3730.0000".
    val minutes = (magnitude - degrees) * 60.0
    val degreeWidth = if (isLatitude) 2 else 3
    // The width counts two integer digits and the point, so minutes always pad to two integer
    // digits.
    val minuteWidth = fractionDigits + 3
    return String.format(Locale.US, "%0${degreeWidth}d%0${minuteWidth}.${fractionDigits}f", degrees, minutes)
}
