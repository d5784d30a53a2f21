package com.valdania

/** Connection state of a game mode; value is the string sent to JS. */
enum class ConnectionState(val value: String) {
    CONNECTING("connecting"),
    CONNECTED("connected"),
    STOPPING("stopping"),
    DISCONNECTED("disconnected"),
}
