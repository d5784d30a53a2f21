package com.api.location.bluetooth

/**
 * Runs a [BluetoothLocationDevice] over the accessory link. Incoming bytes are split into whole
 * frames of [framing] (a partial frame waits for the rest, up to [timeoutMilliseconds]) and handed
 * to the device with the live coordinate. With [batchRequests] the frames of one read reach the
 * device together and are answered once; otherwise each frame is answered on its own, one
 * [replyDelayMilliseconds] after the previous answer. With [periodicLocation] the device's
 * location frames go out every second while it reports periodic location active.
 */
internal class LocationDeviceProtocolAdapter(
    private val device: BluetoothLocationDevice,
    private val framing: Framing,
    private val batchRequests: Boolean,
    private val periodicLocation: Boolean,
    private val replyDelayMilliseconds: Long,
    private val timeoutMilliseconds: Long
) : BluetoothAccessoryProtocol {
    private val scheduled = ArrayList<ScheduledBluetoothPayload>()
    private var pending = ByteArray(0)
    private var pendingSinceNanos = 0L
    private var coordinate = BluetoothCoordinate()
    private var nextLocationNanos: Long? = null

    override fun initialize(handoff: BluetoothLocationHandoff) {
        reset()
        handoff.nextTxSequence?.let { device.setInCounter(it) }
        handoff.legacyDecounter?.let { device.setDeCounter(it) }
    }

    override fun reset() {
        scheduled.clear()
        pending = ByteArray(0)
        nextLocationNanos = null
    }

    override fun updateCoordinate(coordinate: BluetoothCoordinate) {
        this.coordinate = coordinate
    }

    override fun consumeIncomingBytes(data: ByteArray, liveCoordinate: BluetoothCoordinate, nowNanos: Long): Boolean {
        if (pending.isNotEmpty() && nowNanos - pendingSinceNanos > timeoutMilliseconds.toNanos()) pending = ByteArray(0)
        if (pending.isEmpty()) pendingSinceNanos = nowNanos
        pending += data
        val frames = takeFrames()
        if (frames.isEmpty()) return false
        pendingSinceNanos = nowNanos
        // Answers still waiting from an earlier read go first, so the spacing holds across reads.
        var replyAt = maxOf(nowNanos, scheduled.maxOfOrNull { it.sendAtNanos } ?: nowNanos)
        var answered = false
        (if (batchRequests) listOf(frames.reduce(ByteArray::plus)) else frames).forEach { request ->
            val replies = device.makeLocationPayload(request, liveCoordinate.latitude, liveCoordinate.longitude)
            if (replies.isEmpty()) return@forEach
            replyAt += replyDelayMilliseconds.toNanos()
            replies.mapTo(scheduled) { ScheduledBluetoothPayload(it, replyAt) }
            answered = true
        }
        // The first location frame follows the answers; switching location off drops the schedule.
        if (!periodicLocation || !device.isPeriodicLocationActive()) nextLocationNanos = null
        else if (nextLocationNanos == null) nextLocationNanos = replyAt
        return answered
    }

    override fun takeReadyPayloads(nowNanos: Long): List<ScheduledBluetoothPayload> {
        val locationAt = nextLocationNanos
        if (locationAt != null && locationAt <= nowNanos) {
            device.makePeriodicLocationPayload(coordinate.latitude, coordinate.longitude)
                .mapTo(scheduled) { ScheduledBluetoothPayload(it, locationAt) }
            nextLocationNanos = locationAt + LOCATION_INTERVAL_MILLISECONDS.toNanos()
        }
        val ready = scheduled.filter { it.sendAtNanos <= nowNanos }.sortedBy { it.sendAtNanos }
        scheduled.removeAll { it.sendAtNanos <= nowNanos }
        return ready
    }

    override fun nextWakeupNanos(): Long? = (scheduled.map { it.sendAtNanos } + listOfNotNull(nextLocationNanos)).minOrNull()

    // Takes the whole frames off the front of the buffer, skipping bytes that start none, and
    // keeps an incomplete last frame for the next read.
    private fun takeFrames(): List<ByteArray> {
        val frames = ArrayList<ByteArray>()
        var offset = 0
        while (offset < pending.size) {
            val size = frameSize(offset)
            if (size < 0) {
                offset++
                continue
            }
            if (size == 0 || offset + size > pending.size) break
            frames += pending.copyOfRange(offset, offset + size)
            offset += size
        }
        pending = pending.copyOfRange(offset, pending.size)
        return frames
    }

    // The size of the frame that starts at offset: 0 while its header is incomplete, -1 when no
    // frame starts there.
    private fun frameSize(offset: Int): Int {
        val available = pending.size - offset
        return when (framing) {
            // FF 5A, then a big-endian length that counts the whole frame, header included.
            Framing.FF5A -> when {
                pending[offset].u() != 0xff -> -1
                available < 2 -> 0
                pending[offset + 1].u() != 0x5a -> -1
                available < 4 -> 0
                else -> ((pending[offset + 2].u() shl 8) or pending[offset + 3].u()).takeIf { it >= 9 } ?: -1
            }
            // 55, then a length byte that counts the bytes after the first three.
            Framing.IAP2 -> when {
                pending[offset].u() != 0x55 -> -1
                available < 2 -> 0
                pending[offset + 1].u() < 4 -> -1
                else -> 3 + pending[offset + 1].u()
            }
        }
    }

    companion object {
        private const val LOCATION_INTERVAL_MILLISECONDS = 1_000L
    }
}
