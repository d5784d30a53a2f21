/*
 * Answers framed requests from a Bluetooth location peer with link acknowledgements and, while
 * periodic reporting is active, an NMEA position frame. makeLocationPayload walks a buffer of
 * concatenated frames and sorts each into activation, deactivation or poll by its length, header
 * and body. It builds the replies through makeLinkFrame and makeGpsFrame. The instance keeps state
 * across calls: a sequence counter seeded from setInCounter on the first recognised request, the
 * last remote out-counter in gpsFlag, the active flag, and whether a GPS frame has been built yet.
 * setInCounter must therefore be called before the first request for its seed to take effect.
 */
package com.api.location.bluetooth

import java.util.Calendar
import java.util.Locale

internal class Tkm1LocationDevice : BluetoothLocationDevice {
    /**
     * Seed for responseInCounter, kept to one byte; it is read only once, on the first recognised
     * request.
     */
    private var inCounter = 0
    /**
     * Sequence value echoed in every outgoing frame; it wraps from 0xff to 0 when a poll
     * acknowledges it.
     */
    private var responseInCounter = 0
    private var firstTime = true
    /**
     * Last out-counter received from the peer, echoed back as the second reference in link and GPS
     * frames.
     */
    private var gpsFlag = 0
    private var active = false
    /**
     * True until the first GPS frame is built; that frame carries a different body marker and an
     * extra GSV sentence.
     */
    private var firstGpsTime = true

    override fun isPeriodicLocationActive(): Boolean = active

    override fun setDeCounter(deCounter: Int) = BluetoothLocationDevice.DefaultImpls.setDeCounter(this, deCounter)

    override fun makePeriodicLocationPayload(latitude: Double, longitude: Double): List<ByteArray> =
            BluetoothLocationDevice.DefaultImpls.makePeriodicLocationPayload(this, latitude, longitude)

    override fun setInCounter(counter: Int) {
        // Masking keeps only the low byte, so 300 becomes 44.
        inCounter = counter and 0xff
    }

    /**
     * An activation request is exactly 36 bytes: the 9-byte header followed by the 27 bytes of
     * ACTIVE_BODY.
     */
    private fun isActiveRequest(bytes: ByteArray, base: Int, length: Int): Boolean {
        if (length != 36 || !commonRequestHeaderMatches(bytes, base, length, 1)) return false
        return ACTIVE_BODY.indices.all { index -> bytes[base + 9 + index].u() == ACTIVE_BODY[index] }
    }

    /**
     * A deactivation request is 16 bytes, and its body from offset 9 must also pass checksumIsZero
     * on its own.
     */
    private fun isInactiveRequest(bytes: ByteArray, base: Int, length: Int): Boolean {
        return length == 16 &&
                commonRequestHeaderMatches(bytes, base, length, 1) &&
                bytes[base + 9].u() == 0x40 &&
                bytes[base + 10].u() == 0x40 &&
                bytes[base + 11].u() == 0 &&
                bytes[base + 12].u() == 6 &&
                checksumIsZero(bytes, base + 9, base + length)
    }

    private fun isPollRequest(bytes: ByteArray, base: Int, length: Int): Boolean {
        return length == 9 && commonRequestHeaderMatches(bytes, base, length, 0)
    }

    /**
     * Shared checks are the two start bytes, a fixed byte at offset 4, the request kind at offset
     * 7 (0 for polls, 1 otherwise) and checksumIsZero over the whole frame.
     */
    private fun commonRequestHeaderMatches(
            bytes: ByteArray,
            base: Int,
            length: Int,
            requestKind: Int
    ): Boolean {
        return length >= 9 &&
                bytes[base].u() == 0xff &&
                bytes[base + 1].u() == 0x5a &&
                bytes[base + 4].u() == 0x40 &&
                bytes[base + 7].u() == requestKind &&
                checksumIsZero(bytes, base, base + length)
    }

    override fun makeLocationPayload(
            request: ByteArray,
            latitude: Double,
            longitude: Double
    ): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var offset = 0
        var responded = false
        var sendLocation = false
        // Parsing stops at the first frame that lacks the start bytes, is shorter than 9 bytes or
        // runs past the buffer, so any bytes after that point are ignored.
        while (offset < request.size && offset + 4 <= request.size) {
            if (request[offset].u() != 0xff || request[offset + 1].u() != 0x5a) break
            // The length is big-endian in bytes 2 and 3, so 0x00 0x24 gives 36, the size of an
            // activation request.
            val length = (request[offset + 2].u() shl 8) or request[offset + 3].u()
            if (length < 9 || offset + length > request.size) break
            val inactive = isInactiveRequest(request, offset, length)
            val active = isActiveRequest(request, offset, length)
            val poll = isPollRequest(request, offset, length)
            if (inactive || active || poll) {
                // The counter is seeded only once per instance, so later setInCounter calls have
                // no effect.
                if (firstTime) {
                    responseInCounter = inCounter
                    firstTime = false
                }
                val remoteOut = request[offset + 5].u()
                if (poll) {
                    val remoteIn = request[offset + 6].u()
                    // A poll that echoes the current counter advances it, so 0xff becomes 0; any
                    // other value leaves it unchanged.
                    if (remoteIn == responseInCounter) {
                        responseInCounter = (responseInCounter + 1) and 0xff
                    }
                    gpsFlag = remoteOut
                    out += makeLinkFrame(responseInCounter, gpsFlag)
                    sendLocation = this.active
                } else {
                    // Activation and deactivation are acknowledged with the remote out-counter
                    // minus one, so 0 wraps to 0xff.
                    out += makeLinkFrame(responseInCounter, (remoteOut - 1) and 0xff)
                    gpsFlag = remoteOut
                    if (active) {
                        this.active = true
                        sendLocation = true
                        // An activation request does not mark the batch as answered
                        offset += length
                        continue
                    } else {
                        this.active = false
                    }
                }
                responded = true
            }
            offset += length
        }
        // A closing link frame with the latest counters follows any batch that contained a poll or
        // a deactivation.
        if (responded && out.isNotEmpty()) {
            out += makeLinkFrame(responseInCounter, gpsFlag)
        }
        // The GPS frame is added only if a poll or activation in this batch asked for it and the
        // device is still active, so a later deactivation in the same buffer suppresses it.
        if (sendLocation && this.active) {
            out += makeGpsFrame(latitude, longitude)
        }
        return out
    }

    private fun makeLinkFrame(inRef: Int, outRef: Int): ByteArray {
        // Link frames are 9 bytes, and byte 8 holds frameChecksum over the first 8.
        return bytes(0xff, 0x5a, 0, 9, 0x40, inRef, outRef, 0, 0).also {
            it[8] = frameChecksum(it, 0, 8)
        }
    }

    private fun makeGpsFrame(inputLatitude: Double, inputLongitude: Double): ByteArray {
        val firstFix = firstGpsTime
        firstGpsTime = false
        var latitude = inputLatitude
        var longitude = inputLongitude
        val fixed: Boolean
        // Without a position, report a fallback position flagged as invalid
        if (latitude == 0.0 && longitude == 0.0) {
            latitude = 38.856616
            longitude = -94.7998
            fixed = false
        } else {
            fixed = true
        }
        val calendar = Calendar.getInstance(UTC)
        // The time is hhmmss plus tenths of a second, so 14:05:09.750 becomes 140509.7.
        val dateTime = String.format(
                Locale.US,
                "%02d%02d%02d.%d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND) / 100
        )
        val date = String.format(
                Locale.US,
                "%02d%02d%02d",
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR) % 100
        )
        val latField = nmeaCoordinate(latitude, true, 6)
        val latSuffix = if (latitude >= 0) 'N' else 'S'
        val lonField = nmeaCoordinate(longitude, false, 6)
        val lonSuffix = if (longitude >= 0) 'E' else 'W'

        // An unfixed position reports quality 0 with no satellites, and RMC marks it void with
        // mode N.
        val gga = nmeaSentence(
                "GPGGA,$dateTime,$latField,$latSuffix,$lonField,$lonSuffix," +
                        (if (fixed) "1,08" else "0,00") + ",,,M,,M,,"
        ).toByteArray(Charsets.US_ASCII)
        val rmc = nmeaSentence(
                "GPRMC,$dateTime,${if (fixed) 'A' else 'V'},$latField,$latSuffix," +
                        "$lonField,$lonSuffix,,,$date,002.3,E,${if (fixed) 'A' else 'N'}"
        ).toByteArray(Charsets.US_ASCII)
        val gsv = nmeaSentence("GPGSV,1,1,00").toByteArray(Charsets.US_ASCII)
        var nmeaBody = bytes(
                0x40, 0x40, 0, if (firstFix) 0xa6 else 0x91,
                0xff, 0xfb, 0, 0x42, 0, 0
        )
        nmeaBody += gga
        nmeaBody += bytes(0, 0, 0x49, 0, 0)
        nmeaBody += rmc
        if (firstFix) {
            nmeaBody += bytes(0, 0, 0x15, 0, 0)
            nmeaBody += gsv
        }
        nmeaBody += bytes(0, 0)

        // The header uses kind 1, and its two length bytes start at zero until they are patched
        // below.
        val frame = bytes(0xff, 0x5a, 0, 0, 0x40, responseInCounter, gpsFlag, 1, 0) + nmeaBody
        // Patch the total frame length and both checksums
        frame[2] = ((frame.size ushr 8) and 0xff).toByte()
        // For a 300-byte frame, bytes 2 and 3 become 0x01 and 0x2C.
        frame[3] = (frame.size and 0xff).toByte()
        frame[8] = frameChecksum(frame, 0, 8)
        // The body checksum covers bytes 9 up to, but not including, the last byte, which then
        // receives it.
        frame[frame.lastIndex] = frameChecksum(frame, 9, frame.lastIndex)
        return frame
    }

    companion object {
        // Expected body of an activation request, following the 9-byte header
        private val ACTIVE_BODY = intArrayOf(
                0x40, 0x40, 0, 0x1a, 0xff, 0xfa, 0, 8,
                0, 0, 0, 0, 0, 0xfa, 0, 4,
                0, 1, 0, 4, 0, 2, 0, 4, 0, 3, 0x59
        )
    }
}
