/*
 * Pairs a mode value with its connection status. A disconnect changes only a CONNECTED state whose
 * mode value matches and leaves every other state unchanged.
 */
package com.valdania

data class GameModeState(
    val modeValue: String,
    val status: ConnectionState
) {
    val isTransitioning: Boolean
        get() = status == ConnectionState.CONNECTING || status == ConnectionState.STOPPING

    fun disconnectIfMatching(disconnectedModeValue: String): GameModeState =
        if (status == ConnectionState.CONNECTED && modeValue == disconnectedModeValue) {
            copy(status = ConnectionState.DISCONNECTED)
        } else {
            this
        }
}
