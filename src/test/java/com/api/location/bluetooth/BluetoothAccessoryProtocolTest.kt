/*
 * Tests three things: the accessory protocols from createBluetoothAccessoryProtocol, the filter
 * that finds short-frame requests still lacking a response, and BluetoothLocationPacket
 * serialization. Each protocol receives raw bytes, a coordinate and a nanosecond time through
 * consumeIncomingBytes. takeReadyPayloads then drains, at a given time, only the payloads whose
 * send time has come, and nextWakeupNanos gives the next such time. The helpers build frames with
 * their checksums and pull the names of checksummed NMEA sentences out of the drained text.
 */
package com.api.location.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 30-31: the accessory protocols of TK-M0/M1/M2, the dual-iAP filter and the packet. */
@RunWith(RobolectricTestRunner::class)
class BluetoothAccessoryProtocolTest {
    /**
     * 37.5 N and 122.25 W, which NMEA writes in degree-minute form as 3730 N and 12215 W.
     */
    private val here = BluetoothCoordinate(37.5, -122.25)
    /**
     * Nanoseconds per millisecond, used for the timestamps below.
     */
    private val ms = 1_000_000L

    // TK-M1 frames: FF 5A header (whole-frame length, out and in counters, kind) with its checksum.
    private fun ff5a(length: Int, out: Int, inRef: Int, kind: Int, body: ByteArray = ByteArray(0)) =
        bytes(0xff, 0x5a, 0, length, 0x40, out, inRef, kind, 0).also { it[8] = frameChecksum(it, 0, 8) } + body

    private val activeBody = bytes(
        0x40, 0x40, 0, 0x1a, 0xff, 0xfa, 0, 8, 0, 0, 0, 0, 0, 0xfa, 0, 4,
        0, 1, 0, 4, 0, 2, 0, 4, 0, 3, 0x59
    )

    // Short iAP2 frame: 55, length, command, sequence, parameters, checksum.
    private fun short(command: Int, sequence: Int, vararg parameters: Int) =
        finishPacket(bytes(0x55, 4 + parameters.size, command shr 8, command and 0xff, 0, sequence, *parameters, 0))

    private fun ScheduledBluetoothPayload.text() = String(bytes, Charsets.US_ASCII)

    // Every NMEA sentence in the frames carries its checksum; returns the sentence names.
    private fun nmea(payloads: List<ScheduledBluetoothPayload>): List<String> =
        Regex("""\$(GP[A-Z]{3},[^*]*)\*([0-9A-F]{2})""").findAll(payloads.joinToString("") { it.text() }).map {
            assertEquals(nmeaChecksum(it.groupValues[1]), it.groupValues[2].toInt(16))
            it.groupValues[1].substringBefore(',')
        }.toList()

    @Test
    fun tkm1AnswersPollsAndSendsLocationWhileActive() {
        // The 5_000 is the timeout argument; a timeout of 0 gives no protocol, as a later test
        // shows.
        val protocol = createBluetoothAccessoryProtocol("TK-M1", 5_000)!!
        // Starting the outgoing counter at 7 lets the first poll echo it.
        protocol.initialize(BluetoothLocationHandoff(nextTxSequence = 7))

        // A poll that echoes our counter 7 advances it; it is answered with link frames only.
        assertTrue(protocol.consumeIncomingBytes(ff5a(9, 3, 7, 0), here, 0))
        val poll = protocol.takeReadyPayloads(0)
        assertArrayEquals(ff5a(9, 8, 3, 0), poll.first().bytes)
        assertEquals(emptyList<String>(), nmea(poll))

        // An activation split over two reads: link frame acknowledging it, then a location frame.
        val activation = ff5a(36, 4, 8, 1, activeBody)
        // The first 20 bytes alone return false; the frame completes when the remaining 16 arrive
        // at 2 ms.
        assertFalse(protocol.consumeIncomingBytes(activation.copyOf(20), here, 1 * ms))
        assertTrue(protocol.consumeIncomingBytes(activation.copyOfRange(20, 36), here, 2 * ms))
        val active = protocol.takeReadyPayloads(2 * ms)
        assertArrayEquals(ff5a(9, 8, 3, 0), active[0].bytes)
        val gps = active[1].bytes
        // Bytes 2 and 3 hold the whole location frame's length, big-endian, and both checksum
        // ranges (header bytes 0 to 8, then the rest) must sum to zero.
        assertEquals(gps.size, (gps[2].u() shl 8) or gps[3].u())
        assertTrue(checksumIsZero(gps, 0, 9) && checksumIsZero(gps, 9, gps.size))
        assertEquals(listOf("GPGGA", "GPRMC", "GPGSV"), nmea(active))
        // This protocol writes minutes with six decimals, against four in the short-frame protocol
        // further down.
        assertTrue(active[1].text().contains(",3730.000000,N,12215.000000,W,"))

        // Polls keep the location coming until a deactivation.
        protocol.consumeIncomingBytes(ff5a(9, 4, 8, 0), here, 3 * ms)
        // Later polls bring only GPGGA and GPRMC; GPGSV came with the activation.
        assertEquals(listOf("GPGGA", "GPRMC"), nmea(protocol.takeReadyPayloads(3 * ms)))
        val stop = ff5a(16, 5, 8, 1, bytes(0x40, 0x40, 0, 6, 0xff, 0xfc, 0x7f))
        // A deactivation and a poll arrive in one read; afterwards only 9-byte link frames are
        // queued, with no location.
        assertTrue(protocol.consumeIncomingBytes(stop + ff5a(9, 5, 8, 0), here, 4 * ms))
        val stopped = protocol.takeReadyPayloads(4 * ms)
        assertTrue(stopped.isNotEmpty() && stopped.all { it.bytes.size == 9 })
    }

    @Test
    fun dualIapDevicesAnswerEachRequestAfterTheirDelayAndSendLocationWhileOn() {
        // Answers keep their order and spacing across reads.
        val m0 = createBluetoothAccessoryProtocol("TK-M0", 5_000)!!
        // Two requests in one read at 0 ms and a third at 10 ms are answered at 200, 400 and 600
        // ms, so each answer waits for the one before it and they stay 200 ms apart.
        m0.consumeIncomingBytes(short(0x0e01, 1, 1) + short(0x0e03, 2, 1), here, 0)
        m0.consumeIncomingBytes(short(0x0e08, 3, 1, 2), here, 10 * ms)
        assertEquals(listOf(200 * ms, 400 * ms, 600 * ms), m0.takeReadyPayloads(600 * ms).map { it.sendAtNanos })

        val protocol = createBluetoothAccessoryProtocol("TK-M2", 5_000)!!
        // The location frames will carry sequences 40 and 41, which are checked below.
        protocol.initialize(BluetoothLocationHandoff(nextTxSequence = 40))
        protocol.updateCoordinate(here)
        val requests = short(0x0e01, 1, 1) + short(0x0e03, 2, 1) +
            short(0x0e05, 3, 1, 0, 0, 0, 0, 0, 0, 0, 1) + short(0x0e08, 4, 1, 2)
        // Bytes before a frame's start are skipped.
        assertTrue(protocol.consumeIncomingBytes(bytes(0, 9) + requests, BluetoothCoordinate(), 0))
        // Nothing is ready at 49 ms and one answer is ready at 50 ms; after that the next wakeup
        // is at 100 ms.
        assertEquals(emptyList<Any>(), protocol.takeReadyPayloads(49 * ms))
        assertEquals(1, protocol.takeReadyPayloads(50 * ms).size)
        assertEquals(100 * ms, protocol.nextWakeupNanos())
        val rest = protocol.takeReadyPayloads(200 * ms)
        // rest holds three answers followed by two location frames. The answer drained at 50 ms is
        // not in responses, so the filter returns only the 0x0e01 request as unanswered.
        val responses = rest.filter { it.bytes[3].u() != 0x09 }.fold(ByteArray(0)) { all, it -> all + it.bytes }
        assertEquals(5, rest.size)
        assertArrayEquals(short(0x0e01, 1, 1), filterUnansweredDualIapRequests(requests, responses))

        // Location frames follow the answers, then every second, with the next sequences.
        assertEquals(listOf("GPGGA", "GPRMC"), nmea(rest.drop(3)))
        // Location frames take their sequences from the handoff's 40 onward, separately from
        // request sequences 1 to 4.
        assertEquals(listOf(40, 41), rest.drop(3).map { parseShortIapFrames(it.bytes).single().sequence })
        assertTrue(rest.last().text().contains(",3730.0000,N,12215.0000,W,"))
        // The next location frame is due one second after the frames drained at 200 ms.
        assertEquals(1_200 * ms, protocol.nextWakeupNanos())
        assertEquals(listOf("GPGGA", "GPRMC"), nmea(protocol.takeReadyPayloads(1_200 * ms)))

        // Switching location off leaves only its acknowledgement.
        protocol.consumeIncomingBytes(short(0x0e05, 5, 1, 0, 0, 0, 0, 0, 0, 0, 0), here, 1_300 * ms)
        // Even draining as far ahead as 10 s gives only the acknowledgement, and no wakeup
        // remains.
        assertEquals(1, protocol.takeReadyPayloads(10_000 * ms).size)
        assertNull(protocol.nextWakeupNanos())
    }

    @Test
    fun unknownDeviceOrZeroTimeoutGivesNoProtocol() {
        assertNull(createBluetoothAccessoryProtocol("TK-M9", 5_000))
        // A zero timeout is refused in the same way as an unknown device name.
        assertNull(createBluetoothAccessoryProtocol("TK-M1", 0))
    }

    @Test
    fun filterKeepsOnlyRequestsWithoutTheirResponse() {
        val answered = short(0x0e01, 1, 1)
        val wrongSequence = short(0x0e03, 2, 1)
        val wrongAck = short(0x0e05, 3, 1, 0)
        // Zeroing the last byte breaks the frame's checksum.
        val badChecksum = short(0x0e08, 4, 1).also { it[it.lastIndex] = 0 }
        val requests = answered + bytes(0x55) + wrongSequence + wrongAck + badChecksum + short(0x0e09, 5, 1)
        val responses = short(0x0e02, 1, 1) + short(0x0e04, 9, 1) + short(0x0e00, 3, 0, 0x08)
        // Only two requests survive: one answered with the wrong sequence and one whose
        // acknowledgement does not match. The 0x0e01 request, answered by 0x0e02 with the same
        // sequence, is dropped, and so are the stray 0x55 byte, the bad-checksum frame and the
        // 0x0e09 frame.
        assertArrayEquals(wrongSequence + wrongAck, filterUnansweredDualIapRequests(requests, responses))
    }

    @Test
    fun locationPacketRoundTripsAndRejectsBadFrames() {
        val packet = BluetoothLocationPacket(
            flag = 1, deviceId = "d1", action = BluetoothLocationAction.HEARTBEAT, sequence = 3, payload = bytes(0xff, 0, 0x80)
        )
        val back = BluetoothLocationPacket.deserialize(packet.serialize())!!
        assertArrayEquals(packet.payload, back.payload)
        // The payload is compared separately because a data class compares ByteArray fields by
        // reference; copying the original payload back lets equals check the remaining fields.
        assertEquals(packet, back.copy(payload = packet.payload))
        val text = packet.copy(payload = "fix 1".toByteArray())
        // With false passed to both serialize and deserialize, a text payload still comes back as
        // the same string.
        assertEquals("fix 1", String(BluetoothLocationPacket.deserialize(text.serialize(false), false)!!.payload))

        val bytes = packet.serialize()
        // Changing the first byte or dropping the last one makes deserialize return null.
        assertNull(BluetoothLocationPacket.deserialize(bytes.copyOf().also { it[0] = 0x56 }))
        assertNull(BluetoothLocationPacket.deserialize(bytes.copyOf(bytes.size - 1)))
    }
}
