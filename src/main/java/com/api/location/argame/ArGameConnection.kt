package com.api.location.argame

import com.api.location.LocationData
import com.api.location.LocationErrorCode
import com.api.location.LocationErrorMessage
import com.api.location.LocationException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * One game's running session as the runtime sees it. Updates go to the plug-in one at a time on
 * a worker of their own; each future completes when the plug-in confirms. A newer update of the
 * same kind supersedes one still waiting. A watch on the session reports a lost connection once.
 */
class ArGameConnection(
    private val session: ProtocolAppSession,
    private val packageName: String,
    intervalMs: Long?,
    targetLocation: LocationData?,
    private val onLocation: (ArGameConnection, LocationData) -> Unit,
    private val onLost: (ArGameConnection, LocationException) -> Unit,
    private val log: (String) -> Unit,
) {
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "ArGameConnection").apply { isDaemon = true }
    }
    private var pendingLocation: Pair<LocationData, CompletableFuture<Unit>>? = null
    private var pendingInterval: Pair<Long, CompletableFuture<Unit>>? = null
    private var cancelled = false
    private var lostReported = false

    @Volatile var confirmedLocation: LocationData? = null
        private set

    /** The interval the plug-in last accepted; one given at creation was applied already. */
    @Volatile var confirmedInterval: Long? = intervalMs
        private set

    init {
        worker.scheduleWithFixedDelay(::watch, WATCH_INTERVAL_MS, WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS)
        targetLocation?.let { setLocation(it, "resume") }
    }

    fun setLocation(data: LocationData, source: String): CompletableFuture<Unit> = synchronized(this) {
        val future = CompletableFuture<Unit>()
        if (cancelled) return future.also { it.completeExceptionally(CancellationException("$packageName connection closed")) }
        pendingLocation?.second?.completeExceptionally(superseded())
        pendingLocation = data to future
        log("location from $source")
        worker.execute(::sendLocation)
        future
    }

    fun setInterval(ms: Long, source: String): CompletableFuture<Unit> = synchronized(this) {
        val future = CompletableFuture<Unit>()
        if (cancelled) return future.also { it.completeExceptionally(CancellationException("$packageName connection closed")) }
        pendingInterval?.second?.completeExceptionally(superseded())
        pendingInterval = ms to future
        log("interval ${ms}ms from $source")
        worker.execute(::sendInterval)
        future
    }

    /** The joystick steps from the last confirmed location, so it needs one. */
    fun canMoveFromConfirmedLocation(): Boolean = confirmedLocation != null

    /** Stops the worker and the watch; waiting updates fail with [error], or as cancelled. */
    fun cancel(error: LocationException? = null) {
        synchronized(this) {
            if (cancelled) return
            cancelled = true
            val failure = error ?: CancellationException("$packageName connection closed")
            pendingLocation?.second?.completeExceptionally(failure)
            pendingInterval?.second?.completeExceptionally(failure)
            pendingLocation = null
            pendingInterval = null
        }
        log("closed${error?.let { ": ${it.message}" }.orEmpty()}")
        worker.shutdown()
    }

    private fun sendLocation() {
        val (data, future) = synchronized(this) { pendingLocation.also { pendingLocation = null } } ?: return
        send(future) { session.setLocation(data) }.also { confirmed ->
            if (!confirmed) return
            confirmedLocation = data
            onLocation(this, data)
            future.complete(Unit)
        }
    }

    private fun sendInterval() {
        val (ms, future) = synchronized(this) { pendingInterval.also { pendingInterval = null } } ?: return
        send(future) { session.setUpdateInterval(ms) }.also { confirmed ->
            if (!confirmed) return
            confirmedInterval = ms
            future.complete(Unit)
        }
    }

    /** True when the plug-in confirmed; otherwise [future] has failed. */
    private inline fun send(future: CompletableFuture<Unit>, request: () -> Boolean): Boolean {
        val accepted = try {
            request()
        } catch (error: LocationException) {
            future.completeExceptionally(error)
            lost(error)
            return false
        }
        if (!accepted) {
            future.completeExceptionally(
                LocationException(
                    LocationErrorCode.TARGET_APP_SERVICE_REJECTED,
                    LocationErrorMessage.TARGET_APP_SERVICE_REJECTED,
                ),
            )
        }
        return accepted
    }

    private fun watch() {
        if (!session.checkConnection()) {
            lost(
                LocationException(
                    LocationErrorCode.TARGET_APP_CONNECTION_LOST,
                    LocationErrorMessage.TARGET_APP_CONNECTION_LOST,
                ),
            )
        }
    }

    private fun lost(error: LocationException) {
        synchronized(this) {
            if (cancelled || lostReported) return
            lostReported = true
        }
        log("lost: ${error.message}")
        onLost(this, error)
    }

    private fun superseded() =
        LocationException(LocationErrorCode.GAME_UPDATE_SUPERSEDED, "Game update was superseded")

    private companion object {
        const val WATCH_INTERVAL_MS = 1_000L
    }
}
