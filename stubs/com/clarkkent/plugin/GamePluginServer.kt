/*
 * Stand-in for the location plug-in inside a game (the server a game mode's ProtocolAppSession
 * talks to). The real plug-in ships inside the game's APK; this one speaks the same line
 * protocol on loopback so that the tests can drive a session (the start does not use it). Ports
 * are settings: 0 picks a free one.
 */
package com.clarkkent.plugin

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class GamePluginServer(
    val packageName: String,
    firstStagePort: Int = 0,
    servicePort: Int = 0,
    /** The game task token the game was launched with, if any. */
    var taskToken: String? = null,
) {
    private val firstStage = bind(firstStagePort)
    private val service = bind(servicePort)
    private val clients = CopyOnWriteArrayList<Socket>()

    val firstStagePort: Int get() = firstStage.localPort
    val servicePort: Int get() = service.localPort

    /** Locations the plug-in accepted, in order. */
    val locations = CopyOnWriteArrayList<Pair<Double, Double>>()

    @Volatile var updateIntervalMs: Long? = null
        private set

    @Volatile var running = false
        private set

    @Volatile private var stopped = false

    /** Whether the game has loaded far enough for its location service to start. */
    @Volatile var ready = true

    /** How long the game takes to answer each request. */
    @Volatile var replyDelayMs = 0L

    init {
        accept(firstStage, ::firstStageReply)
        accept(service, ::serviceReply)
    }

    /** Closes both ports and every connection, as a game that quits. */
    fun stop() {
        // A connection that the closing socket still accepts is not answered.
        stopped = true
        runCatching { firstStage.close() }
        runCatching { service.close() }
        clients.forEach { runCatching { it.close() } }
        running = false
    }

    private fun firstStageReply(words: List<String>): String = when (words[0]) {
        "PROBE" -> "PORT $packageName $servicePort"
        "TASK_SWITCH" ->
            if (words.getOrNull(1) == packageName && taskToken != null && words.getOrNull(2) == taskToken) {
                // The game moves to its game task and gives up its ports.
                Thread { Thread.sleep(50); stop() }.start()
                "OK"
            } else "ERR unknown game task"
        else -> "ERR unknown request"
    }

    private fun serviceReply(words: List<String>): String = when (words[0]) {
        "START" -> when {
            words.getOrNull(1) != packageName -> "ERR not this game"
            !ready -> "ERR location service not ready"
            else -> "OK".also { running = true }
        }
        "STOP" -> if (words.getOrNull(1) == packageName) "OK".also { running = false } else "ERR not this game"
        "PING" -> "OK"
        "LOCATION" -> {
            val latitude = words.getOrNull(1)?.toDoubleOrNull()
            val longitude = words.getOrNull(2)?.toDoubleOrNull()
            if (running && latitude != null && longitude != null) {
                locations.add(latitude to longitude)
                "OK"
            } else "ERR location not accepted"
        }
        "INTERVAL" -> {
            val ms = words.getOrNull(1)?.toLongOrNull()
            if (running && ms != null && ms > 0) "OK".also { updateIntervalMs = ms } else "ERR interval not accepted"
        }
        else -> "ERR unknown request"
    }

    private fun accept(server: ServerSocket, reply: (List<String>) -> String) {
        daemon {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients.add(client)
                daemon { serve(client, reply) }
            }
        }
    }

    private fun serve(client: Socket, reply: (List<String>) -> String) {
        runCatching { client.use {
            val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            val writer = OutputStreamWriter(it.getOutputStream(), Charsets.UTF_8)
            while (true) {
                val line = runCatching { reader.readLine() }.getOrNull() ?: break
                if (stopped) break
                Thread.sleep(replyDelayMs)
                writer.write(reply(line.trim().split(' ')) + "\n")
                writer.flush()
            }
        } }
        clients.remove(client)
    }

    private fun daemon(body: () -> Unit) = Thread(body, "GamePluginServer").apply { isDaemon = true }.start()

    private companion object {
        fun bind(port: Int) = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        }
    }
}
