/*
 * Exercises two byte transports end to end: a binary WebSocket client against a local mock server
 * that answers each binary message with its bytes reversed, and an RFCOMM client against a
 * Robolectric-shadowed Bluetooth socket. Each test connects, sends or writes, then reads a reply
 * and compares raw byte arrays, so framing and byte order must pass through unchanged in both
 * directions.
 */
package com.api.location.bluetooth

import android.bluetooth.BluetoothManager
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID

/** Job 31: the WebSocket and RFCOMM transports. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTransportTest {
    @Test
    fun binaryWebSocketExchangesBinaryFrames() {
        // MockWebServer serves queued responses in order, so the refused response must be queued
        // before the upgrade for the first connect to fail.
        val server = MockWebServer()
        // The first upgrade is refused, so the socket connects on its second attempt.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Reversing the payload shows the reply was built from the received bytes rather
                // than replayed: [1, 2, 0xff] comes back as [0xff, 2, 1].
                webSocket.send(bytes.toByteArray().reversedArray().toByteString())
            }
        }))
        server.start()
        // use closes the socket when the block ends, before the server is shut down.
        BinaryWebSocket(server.url("/session").toString()).use { socket ->
            assertThrows(IOException::class.java) { socket.connect(5_000) }
            socket.connect(5_000)
            socket.send(bytes(1, 2, 0xff))
            // Putting 0xff first checks that a byte above 127 survives the round trip.
            assertArrayEquals(bytes(0xff, 2, 1), socket.receive(5_000))
        }
        // Clean-up only: the client cancels its socket right after its close frame, which can keep
        // the server's queue waiting past shutdown's own limit.
        runCatching { server.shutdown() }
    }

    @Test
    fun rfcommClientConnectsWritesAndReads() {
        // The adapter comes from Robolectric's application, so no Bluetooth hardware is involved.
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The shadow hands out one socket, so this is the one the client connects.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        val client = BluetoothRfcommClient(adapter)
        client.connect(device)
        assertTrue(client.isConnected)

        client.write(bytes(0xff, 0x5a))
        // The shadow's outputStreamSink yields what the client wrote, so reading two bytes back
        // checks that write sent them unchanged.
        assertArrayEquals(bytes(0xff, 0x5a), ByteArray(2).also { socket.outputStreamSink.read(it) })
        // Bytes written to inputStreamFeeder become readable from the client's socket; flush
        // pushes them through before polling starts.
        socket.inputStreamFeeder.write(bytes(9, 8, 7))
        socket.inputStreamFeeder.flush()
        var read: ByteArray? = null
        // readAvailable returns null while nothing has arrived, so this polls every 10 ms for up
        // to about 5 seconds (500 × 10 ms) and stops sleeping once a read returns bytes.
        repeat(500) { if (read == null) read = client.readAvailable() ?: run { Thread.sleep(10); null } }
        assertArrayEquals(bytes(9, 8, 7), read)
        client.close()
    }
}
