package com.api.location

/**
 * The PC control service that would take the game protocol's port. This process starts no such
 * server, so it listens on no port.
 */
internal object PcLocationProtocolServer {
    fun isListeningOn(port: Int): Boolean = false
}
