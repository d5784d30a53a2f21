package com.api.location.argame

import com.api.location.LocationData
import com.api.location.LocationErrorCode
import com.api.location.LocationErrorMessage
import com.api.location.LocationException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

/**
 * Client of a game's plug-in, one line of text a request and one a reply, on [host]. The
 * plug-in's first stage (port [firstStagePort], or the port [portResolver] gives for a package)
 * answers PROBE with its package and service port, and TASK_SWITCH; the session itself runs on
 * the service port: START, LOCATION, INTERVAL, PING, STOP, each answered OK or ERR.
 * [portResolver] gets the package and the time it may take, in milliseconds, and gives null for
 * the first-stage port.
 */
class ProtocolAppSession(
    private val firstStagePort: Int,
    private val host: String = LOOPBACK,
    private val portResolver: (String, Int) -> Int?,
) {
    private val lock = Any()
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    private var writer: Writer? = null
    private var connectedPackage: String? = null

    /** The deadline of a start in progress, so disconnect() can cut it short. */
    @Volatile private var startDeadline: ProtocolDeadline? = null

    /**
     * Connects to the plug-in of [packageName] and starts its location service, retrying while
     * the game is still opening its ports.
     */
    fun start(packageName: String, timeoutMs: Long) {
        disconnect()
        val deadline = ProtocolDeadline(timeoutMs)
        startDeadline = deadline
        try {
            while (true) {
                val servicePort = try {
                    firstStage(packageName, "PROBE", deadline)
                } catch (error: ConnectException) {
                    Thread.sleep(minOf(RETRY_MS, deadline.remainingMs()))
                    continue
                }.let { reply -> servicePort(reply, packageName) }
                    ?: throw LocationException(
                        LocationErrorCode.TARGET_APP_CONNECTION_FAILED,
                        "${LocationErrorMessage.TARGET_APP_CONNECTION_FAILED}: port $firstStagePort is held by another app",
                    )
                val connected = Socket()
                try {
                    val (lineReader, lineWriter) = deadline.withSocket(connected) {
                        connected.connect(InetSocketAddress(host, servicePort), deadline.timeout(REQUEST_TIMEOUT_MS))
                        val lineReader = BufferedReader(InputStreamReader(connected.getInputStream(), Charsets.UTF_8))
                        val lineWriter = OutputStreamWriter(connected.getOutputStream(), Charsets.UTF_8)
                        connected.soTimeout = deadline.timeout(REQUEST_TIMEOUT_MS)
                        if (exchange(lineReader, lineWriter, "START $packageName") != OK) {
                            throw LocationException(
                                LocationErrorCode.TARGET_APP_SERVICE_REJECTED,
                                LocationErrorMessage.TARGET_APP_SERVICE_REJECTED,
                            )
                        }
                        lineReader to lineWriter
                    }
                    // Once START is accepted, requests take the request timeout, not what was
                    // left of the start's deadline.
                    connected.soTimeout = REQUEST_TIMEOUT_MS
                    synchronized(lock) {
                        socket = connected
                        reader = lineReader
                        writer = lineWriter
                        connectedPackage = packageName
                    }
                    return
                } catch (error: Exception) {
                    runCatching { connected.close() }
                    throw error
                }
            }
        } catch (error: SocketTimeoutException) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_CONNECTION_TIMEOUT,
                LocationErrorMessage.TARGET_APP_CONNECTION_TIMEOUT,
                error,
            )
        } catch (error: CancellationException) {
            throw LocationException(
                LocationErrorCode.TARGET_APP_CONNECTION_FAILED,
                "${LocationErrorMessage.TARGET_APP_CONNECTION_FAILED}: cancelled",
                error,
            )
        } catch (error: IOException) {
            // A deadline that ran out while a socket was attached closes it, which reads as an
            // IOException.
            if (deadline.remainingMsOrZero() == 0L) {
                throw LocationException(
                    LocationErrorCode.TARGET_APP_CONNECTION_TIMEOUT,
                    LocationErrorMessage.TARGET_APP_CONNECTION_TIMEOUT,
                    error,
                )
            }
            throw LocationException(
                LocationErrorCode.TARGET_APP_CONNECTION_FAILED,
                "${LocationErrorMessage.TARGET_APP_CONNECTION_FAILED}: ${error.message}",
                error,
            )
        } finally {
            startDeadline = null
        }
    }

    /**
     * Null when no connection is open to reuse; otherwise whether the connected plug-in accepted
     * START again.
     */
    fun tryStartConnected(): Boolean? = synchronized(lock) {
        val packageName = connectedPackage ?: return null
        try {
            request("START $packageName") == OK
        } catch (error: LocationException) {
            null
        }
    }

    /** Stops the plug-in's location service of [packageName], if given, and disconnects. */
    fun stop(packageName: String?): Boolean = synchronized(lock) {
        try {
            if (packageName == null || connectedPackage == null) return true
            try {
                request("STOP $packageName") == OK
            } catch (error: LocationException) {
                // The plug-in is already gone, so nothing is left running.
                true
            }
        } finally {
            disconnect()
        }
    }

    fun setLocation(location: LocationData): Boolean = synchronized(lock) {
        request("LOCATION ${location.latitude} ${location.longitude}") == OK
    }

    fun setUpdateInterval(intervalMs: Long): Boolean = synchronized(lock) {
        request("INTERVAL $intervalMs") == OK
    }

    fun checkConnection(): Boolean = synchronized(lock) {
        connectedPackage != null && runCatching { request("PING") == OK }.getOrDefault(false)
    }

    fun disconnect() {
        startDeadline?.cancel()
        synchronized(lock) {
            socket?.let { runCatching { it.close() } }
            socket = null
            reader = null
            writer = null
            connectedPackage = null
        }
    }

    fun isConnected(): Boolean = synchronized(lock) { connectedPackage != null }

    /**
     * The service port of [packageName]'s plug-in on the first stage: null when nothing answers
     * there, 0 when another app's plug-in does.
     */
    fun probeServicePort(packageName: String): Int? =
        try {
            servicePort(firstStage(packageName, "PROBE", null), packageName) ?: 0
        } catch (error: IOException) {
            null
        }

    /** Asks [packageName]'s plug-in to move the game to its game task, which frees its ports. */
    fun requestGameTaskSwitch(packageName: String, token: String): Boolean =
        try {
            firstStage(packageName, "TASK_SWITCH $packageName $token", null) == OK
        } catch (error: IOException) {
            false
        }

    /** True when nothing accepts connections on [port]. */
    fun isPortReleased(port: Int): Boolean =
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), REQUEST_TIMEOUT_MS) }
            false
        } catch (error: IOException) {
            true
        }

    /** One request on a connection of its own to the first stage. */
    private fun firstStage(packageName: String, line: String, deadline: ProtocolDeadline?): String {
        val port = portResolver(packageName, deadline.timeout(REQUEST_TIMEOUT_MS)) ?: firstStagePort
        return Socket().use { probe ->
            deadline.withSocket(probe) {
                probe.connect(InetSocketAddress(host, port), deadline.timeout(REQUEST_TIMEOUT_MS))
                probe.soTimeout = deadline.timeout(REQUEST_TIMEOUT_MS)
                exchange(
                    BufferedReader(InputStreamReader(probe.getInputStream(), Charsets.UTF_8)),
                    OutputStreamWriter(probe.getOutputStream(), Charsets.UTF_8),
                    line,
                )
            }
        }
    }

    /** "PORT <package> <port>": the port when the package is [packageName], else null. */
    private fun servicePort(reply: String, packageName: String): Int? {
        val parts = reply.split(' ')
        if (parts.size != 3 || parts[0] != "PORT") throw IOException("Unexpected first-stage reply: $reply")
        return parts[2].toIntOrNull()?.takeIf { parts[1] == packageName }
    }

    /** Called with the lock held. A broken connection is closed and reported as lost. */
    private fun request(line: String): String {
        val lineReader = reader
        val lineWriter = writer
        if (lineReader == null || lineWriter == null) {
            throw LocationException(
                LocationErrorCode.LOCATION_HANDLER_NOT_RUNNING,
                LocationErrorMessage.LOCATION_HANDLER_NOT_RUNNING,
            )
        }
        return try {
            exchange(lineReader, lineWriter, line)
        } catch (error: IOException) {
            disconnect()
            throw LocationException(
                LocationErrorCode.TARGET_APP_CONNECTION_LOST,
                LocationErrorMessage.TARGET_APP_CONNECTION_LOST,
                error,
            )
        }
    }

    private fun exchange(lineReader: BufferedReader, lineWriter: Writer, line: String): String {
        lineWriter.write(line)
        lineWriter.write("\n")
        lineWriter.flush()
        return lineReader.readLine() ?: throw IOException("Game plug-in closed the connection")
    }

    private companion object {
        const val LOOPBACK = "127.0.0.1"
        const val OK = "OK"
        const val REQUEST_TIMEOUT_MS = 5_000
        const val RETRY_MS = 200L
    }
}
