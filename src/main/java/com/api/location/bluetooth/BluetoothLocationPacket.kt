/*
 * Converts packets to and from a binary frame that carries a JSON object. serialize leaves out
 * empty strings and negative numbers, and deserialize fills missing keys back in with "" and -1,
 * so those defaults survive a round trip. Payload bytes travel as base64 text unless the option
 * turns this off, in which case they are sent as UTF-8 text, and both ends must make the same
 * choice. deserialize returns null instead of throwing when a frame is malformed.
 */
package com.api.location.bluetooth

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

data class BluetoothLocationPacket(
    var flag: Int = 0,
    var deviceId: String = "",
    var sessionId: String = "",
    var deviceName: String = "",
    var requestedDeviceName: String = "",
    var action: String = "",
    var state: String = "",
    var sequence: Int = -1,
    var availableDeviceCount: Int = -1,
    var incounter: Int = -1,
    var decounter: Int = -1,
    var protocolVersion: Int = -1,
    var payload: ByteArray = ByteArray(0)
) {
    /**
     * Keeps identity, counters, sequence and version but clears state and payload, so the new
     * action carries none of the old one's content.
     */
    fun copyForAction(nextAction: String): BluetoothLocationPacket = copy(
        action = nextAction,
        state = "",
        payload = ByteArray(0)
    )

    // Frame layout: 2-byte magic, 1-byte flag, 4-byte JSON length, then the JSON body.
    fun serialize(useBase64Payload: Boolean = true): ByteArray {
        // An empty payload produces no payload key; in base64 mode the bytes 01 02 03 become AQID.
        val payloadText = if (payload.isEmpty()) {
            ""
        } else if (useBase64Payload) {
            payload.toByteString().base64()
        } else {
            String(payload, Charsets.UTF_8)
        }
        val json = JSONObject().apply {
            if (deviceId.isNotEmpty()) put("deviceID", deviceId)
            if (sessionId.isNotEmpty()) put("sessionID", sessionId)
            if (action.isNotEmpty()) put("action", action)
            if (state.isNotEmpty()) put("state", state)
            if (deviceName.isNotEmpty()) put("deviceName", deviceName)
            if (requestedDeviceName.isNotEmpty()) put("requestedDeviceName", requestedDeviceName)
            if (availableDeviceCount >= 0) put("availableDeviceCount", availableDeviceCount)
            if (sequence >= 0) put("sequence", sequence)
            if (incounter >= 0) put("incounter", incounter)
            if (decounter >= 0) put("decounter", decounter)
            if (protocolVersion >= 0) put("protocolVersion", protocolVersion)
            if (payloadText.isNotEmpty()) put("payload", payloadText)
        }
        // Only the flag's low 8 bits are kept, so 0x1FF is sent as 0xFF and read back as 255; the
        // length counts UTF-8 bytes, not characters.
        val header = ByteBuffer.allocate(7).order(ByteOrder.BIG_ENDIAN).apply {
            putShort(MAGIC.toShort())
            put(flag.toByte())
            putInt(json.toString().toByteArray(Charsets.UTF_8).size)
        }
        return header.array() + json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        const val FORWARDING_READY_VERSION = 1
        const val STRICT_MFI_HANDOFF_VERSION = 2

        fun deserialize(data: ByteArray, allowBase64Payload: Boolean = true): BluetoothLocationPacket? {
            if (data.size < 7) return null
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            // Masking reads the magic as unsigned before the comparison.
            if ((buffer.short.toInt() and 0xffff) != MAGIC) return null
            val flag = buffer.get().toInt() and 0xff
            val length = buffer.int
            // Bytes after the declared body are ignored: 20 bytes with length 10 pass, since 13
            // remain after the header.
            if (length < 0 || data.size - 7 < length) return null
            return try {
                val jsonBytes = ByteArray(length).also { buffer.get(it) }
                val json = JSONObject(jsonBytes.toString(Charsets.UTF_8))
                val payloadText = json.optString("payload", "")
                // A payload that is not valid base64 makes the whole call return null rather than
                // giving an empty payload.
                BluetoothLocationPacket(
                    flag = flag,
                    deviceId = json.optString("deviceID", ""),
                    sessionId = json.optString("sessionID", ""),
                    deviceName = json.optString("deviceName", ""),
                    requestedDeviceName = json.optString("requestedDeviceName", ""),
                    action = json.optString("action", ""),
                    state = json.optString("state", ""),
                    sequence = json.optInt("sequence", -1),
                    availableDeviceCount = json.optInt("availableDeviceCount", -1),
                    incounter = json.optInt("incounter", -1),
                    decounter = json.optInt("decounter", -1),
                    protocolVersion = json.optInt("protocolVersion", -1),
                    payload = if (payloadText.isEmpty()) ByteArray(0)
                    else if (allowBase64Payload) payloadText.decodeBase64()?.toByteArray() ?: return null
                    else payloadText.toByteArray(Charsets.UTF_8)
                )
            } catch (_: Exception) {
                // Malformed JSON, or a body that is not a JSON object, ends up here as null.
                null
            }
        }

        private const val MAGIC = 0x55AA
    }
}
