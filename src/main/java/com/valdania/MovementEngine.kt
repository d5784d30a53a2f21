/*
 * Keeps one lock-guarded state machine that writes simulated coordinates through LocationSdkBridge
 * in one of several modes: a route walked at a speed, a sequence of jump points with cooldowns, a
 * joystick-driven walker, an external operation that blocks writes, and a random fluctuation
 * around a resting point. Each public call takes the lock, changes state and returns a
 * MovementSnapshot, which is then published to the listener outside the lock. A single-thread
 * scheduled ticker, guarded by a generation counter and paired with a partial wake lock, advances
 * whichever mode currentMovementMode and tick select, while startService keeps a foreground
 * service and its notification in step. Game mode changes the SDK runtime in two locked phases
 * around an unlocked SDK call, and the transitioning state blocks most starts in between. Write
 * failures past a threshold, or a disconnected game, pause or fail the active mode.
 */
package com.valdania

import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.api.location.LocationMode
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlin.random.Random

internal object MovementEngine {
    /**
     * Tick period for path, jump and fluctuation, and also the minimum gap between joystick
     * snapshot publications; the joystick ticker itself runs every 100 ms.
     */
    private const val LOCATION_INTERVAL_MILLIS = 500L
    /**
     * Caps the time one tick may cover, so after a long stall (say a 12 s gap) the movement
     * advances by only 5.0 seconds' worth.
     */
    private const val MAX_TICK_SECONDS = 5.0
    /**
     * Twelve hours, 12 * 60 * 60 * 1000 = 43,200,000 ms; each acquire carries this timeout, so the
     * lock lapses on its own if it is never released.
     */
    private const val WAKE_LOCK_TIMEOUT_MILLIS = 12 * 60 * 60 * 1000L
    /**
     * Compared with >=, so the third consecutive failure ends the mode; any successful write
     * resets the count.
     */
    private const val MAXIMUM_CONSECUTIVE_WRITE_FAILURES = 3
    private const val TAG = "MovementEngine"
    private val lock = Any()
    @Volatile
    private var snapshotListener: TrackingListener? = null
    @Volatile
    private var autoForwardEndedListener: SimpleCallback? = null
    private val random: Random = Random.Default
    private var appContext: Context? = null
    private var pathMovement: RouteMovement? = null
    private var jumpMovement: JumpSequence? = null
    /**
     * Starts at 0, so the first jump gets session 1.
     */
    private var jumpSessionId = 0
    /**
     * Counts failed auto-jump ticks only, apart from writeFailures; a successful manual or
     * automatic jump resets it.
     */
    private var jumpFailures = 0
    private var fluctuation: RandomWalker? = null
    /**
     * Last coordinate fluctuation wrote or centred on; updateFluctuation compares the runtime
     * location with it to notice that something else moved the location.
     */
    private var lastLocation: MovementCoordinate? = null
    /**
     * Deadline on the elapsedRealtime clock before which a tick does not write a fluctuation step.
     */
    private var nextFluctuationTime = 0L
    /**
     * Kept after fluctuation stops so snapshots can still show why; beginFluctuation and
     * restartFluctuation clear it.
     */
    private var fluctuationErrorMessage: String? = null
    private var fluctuationErrorCode: Int? = null
    private var fluctuationEnabled = false
    private var realisticSpeedEnabled = false
    /**
     * While true, canWriteLocation is false and currentMovementMode reports EXTERNAL unless a path
     * or jump is active.
     */
    private var externalActive = false
    private var gameMode: GameModeState? = null
    private var joystick: RouteWalker? = null
    /**
     * Throttles joystick snapshot publishing in tickJoystick.
     */
    private var lastJoystickPublishTime = 0L
    private var ticker: ScheduledExecutorService? = null
    /**
     * Each ticker captures this value; stopTicker bumps it, so tick ignores runs from any older
     * ticker.
     */
    private var tickGeneration = 0
    /**
     * Base for the elapsed time in tick; startTicker and a completed game-mode connection reset
     * it.
     */
    private var lastTickTime = 0L
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Shared by path, joystick and fluctuation writes; starting any of them resets it to 0.
     */
    private var writeFailures = 0
    /**
     * Tracks whether the foreground service was started, so repeated starts only refresh the
     * notification.
     */
    private var serviceRunning = false
    /**
     * Incremented for every service start; onServiceStopped clears serviceRunning only when the
     * reported token is the latest, so a stop from an older instance is ignored.
     */
    private var serviceToken = 0
    /**
     * Incremented for every snapshot, giving listeners a strictly increasing order.
     */
    private var snapshotSequence = 0L

    /**
     * Refuses while a jump is active, the joystick is on, or game mode is changing, then replaces
     * any fluctuation with the route and starts a 500 ms ticker.
     */
    fun startPath(
        context: Context,
        coordinates: List<MovementCoordinate>,
        direction: MovementDirection,
        loops: Int,
        speedMetresPerSecond: Double,
    ): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        check(jumpMovement?.state?.isActive != true) { "A jump is active." }
        check(joystick == null) { "Joystick mode is on." }
        checkNotChanging()
        val movement =
            RouteMovement(
                MovementPath(coordinates),
                direction,
                loops,
                speedMetresPerSecond,
                realisticSpeedEnabled,
            )
        // The first position is written before any engine state changes, so if the SDK throws, the
        // previous mode, ticker and fluctuation stay as they were.
        LocationSdkBridge.startRuntime(currentContext)
        LocationSdkBridge.setCoordinate(currentContext, movement.currentPosition)
        // stopTicker bumps the generation, so ticks of the old ticker cannot advance the new
        // route.
        stopTicker()
        clearFluctuation()
        externalActive = false
        pathMovement = movement
        jumpMovement = null
        writeFailures = 0
        startTicker(currentContext, LOCATION_INTERVAL_MILLIS)
        startService(currentContext)
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Refuses while a route or another jump is active, the joystick is on, or game mode is
     * changing; the first point is written at once and later points follow by manual steps or
     * auto-jump ticks.
     */
    fun startJump(
        context: Context,
        points: List<MovementCoordinate>,
        direction: MovementDirection,
        loopCount: Int,
        autoJumpEnabled: Boolean,
        startsAtFirstPoint: Boolean,
        currentCoordinate: MovementCoordinate?,
    ): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        check(pathMovement?.getStatus()?.isActive != true) { "A route movement is active." }
        check(jumpMovement?.state?.isActive != true) { "A jump is already active." }
        check(joystick == null) { "Joystick mode is on." }
        checkNotChanging()
        // The session id is one more than the previous jump's, so snapshots can tell a new jump
        // sequence from the last one.
        val jump =
            JumpSequence(
                points,
                direction,
                loopCount,
                autoJumpEnabled,
                startsAtFirstPoint,
                jumpSessionId + 1,
            )
        // Writes the first target before the engine adopts the jump; with a null currentCoordinate
        // the cooldown is 0, otherwise advanceJump derives it from the distance travelled.
        advanceJump(currentContext, jump, jump.position + 1, currentCoordinate)
        // The next jump is built with jumpSessionId + 1, so this stored value feeds that
        // constructor argument.
        jumpSessionId = jump.sessionId
        externalActive = false
        pathMovement = null
        jumpMovement = jump
        writeFailures = 0
        jumpFailures = 0
        // Needs jumpMovement set just above, because refreshJumpTicker reads the field, not the
        // local value; an already running ticker is kept.
        refreshJumpTicker(currentContext)
        startService(currentContext)
        snapshot()
    }.also(::publishSnapshot)

    /**
     * A second call while the joystick is on only updates speed and heading, without any checks.
     * The ticker is not started here; setJoystickState starts it once a heading appears.
     */
    fun startJoystick(
        context: Context,
        currentCoordinate: MovementCoordinate?,
        speedMetresPerSecond: Double,
        headingOffset: Double,
    ): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        val existing = joystick
        if (existing != null) {
            existing.baseSpeed = speedMetresPerSecond
            existing.headingOffset = headingOffset
        } else {
            check(pathMovement?.getStatus()?.isActive != true) { "A route movement is active." }
            check(jumpMovement?.state?.isActive != true) { "A jump is active." }
            check(!externalActive) { "A location operation is in progress." }
            checkNotChanging()
            // Prefers the running runtime's location, then the SDK's last known coordinate, then
            // the caller's coordinate.
            val start =
                LocationSdkBridge.getLocationIfRunning()
                    ?: LocationSdkBridge.getCurrentCoordinate()
                    ?: currentCoordinate
                    ?: throw IllegalStateException("There is no location to start the joystick from.")
            LocationSdkBridge.startRuntime(currentContext)
            LocationSdkBridge.setCoordinate(currentContext, start)
            // Ends any fluctuation and its ticker, since the joystick takes over the writes.
            stopTicker()
            clearFluctuation()
            val walker = RouteWalker(start, speedMetresPerSecond, realisticSpeedEnabled)
            walker.headingOffset = headingOffset
            // Heading is relative only without game mode. Connecting sets it to false, and
            // onGameModeEnded sets it back to true.
            walker.headingRelative = gameMode == null
            joystick = walker
            writeFailures = 0
            startService(currentContext)
        }
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Runs in three steps: a locked step marks the mode CONNECTING, the SDK call runs unlocked,
     * and a second locked step records success or rolls back.
     */
    fun startGameMode(
        context: Context,
        mode: LocationMode,
        targetAppVersion: String,
    ): MovementSnapshot {
        // Checked before the lock, so a wrong mode fails without touching any state.
        require(mode != LocationMode.COMMON) {
            "Game mode needs a game location mode."
        }

        synchronized(lock) {
            applicationContext(context)
            check(gameMode?.isTransitioning != true) { "Game mode is already changing." }
            check(!externalActive) { "A location operation is in progress." }
            // Published before the blocking SDK call, so listeners see the change starting.
            gameMode = GameModeState(mode.value, ConnectionState.CONNECTING)
            // stopJoystick ends auto-forward and the ticker but keeps the walker, so the joystick
            // stays on.
            joystick?.let(::stopJoystick)
            snapshot()
        }.also(::publishSnapshot)

        try {
            // Runs without the lock, so a slow SDK start does not block other engine calls or
            // ticks.
            LocationSdkBridge.startWithMode(context, mode, targetAppVersion)
        } catch (error: LocationSdkException) {
            // Tries to return to the common mode; a failure there is only logged, the state is
            // reset anyway and the original error is rethrown.
            runCatching { LocationSdkBridge.enableCommonMode(context) }
                .onFailure { Log.w(TAG, "Leaving the failed game mode failed.", it) }
            synchronized(lock) {
                val currentContext = applicationContext(context)
                gameMode = null
                onGameModeEnded(currentContext)
                snapshot()
            }.also(::publishSnapshot)
            throw error
        }

        return synchronized(lock) {
            val currentContext = applicationContext(context)
            gameMode = GameModeState(mode.value, ConnectionState.CONNECTED)
            joystick?.headingRelative = false
            // Makes the next tick measure elapsed time from the connection, not from an older
            // tick.
            lastTickTime = SystemClock.elapsedRealtime()
            // Fluctuation starts at the current location only when it is enabled, not already
            // running and no other mode is active.
            if (
                fluctuationEnabled &&
                fluctuation == null &&
                currentMovementMode() == RouteMode.NONE
            ) {
                startFluctuationAtCurrentLocation(currentContext)
            }
            snapshot()
        }.also(::publishSnapshot)
    }

    /**
     * Mirrors startGameMode: marks STOPPING under the lock, switches the SDK to common mode
     * unlocked, then clears the state and runs onGameModeEnded.
     */
    fun stopGameMode(context: Context): MovementSnapshot {
        synchronized(lock) {
            applicationContext(context)
            val state = gameMode ?: throw IllegalStateException("Game mode is off.")
            check(!state.isTransitioning) { "Game mode is already changing." }
            gameMode = state.copy(status = ConnectionState.STOPPING)
            joystick?.let(::stopJoystick)
            snapshot()
        }.also(::publishSnapshot)

        // A failure is only logged; gameMode is still cleared below, so the engine leaves game
        // mode even if the SDK switch failed.
        runCatching { LocationSdkBridge.enableCommonMode(context) }
            .onFailure { Log.w(TAG, "Leaving game mode failed.", it) }

        return synchronized(lock) {
            val currentContext = applicationContext(context)
            gameMode = null
            onGameModeEnded(currentContext)
            snapshot()
        }.also(::publishSnapshot)
    }

    /**
     * Only a matching mode value changes the state; see markGameDisconnected.
     */
    fun reportGameDisconnected(context: Context, modeValue: String): MovementSnapshot =
        synchronized(lock) {
            markGameDisconnected(applicationContext(context), modeValue)
            snapshot()
        }.also(::publishSnapshot)

    /**
     * Leaves the joystick; if fluctuation is enabled and no external operation runs, fluctuation
     * takes over at the runtime's location.
     */
    fun stopJoystickMode(context: Context): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        if (joystick != null) {
            joystick = null
            stopTicker()
            if (fluctuationEnabled && !externalActive) {
                startFluctuationAtCurrentLocation(currentContext)
            }
            // The service is kept when fluctuation has just started.
            if (fluctuation == null) stopService(currentContext)
        }
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Does nothing when the joystick is off.
     */
    fun setJoystickSpeed(speedMetresPerSecond: Double) {
        synchronized(lock) { joystick?.baseSpeed = speedMetresPerSecond }
    }

    fun setBearing(degrees: Double) {
        // NaN and infinities are rejected before the lock is taken.
        require(degrees.isFinite()) { "Map bearing must be finite." }
        synchronized(lock) { joystick?.headingOffset = degrees }
    }

    /**
     * Applies stick input and starts or stops the joystick ticker. A snapshot is published only
     * when moving starts or stops, or when a previous error is cleared.
     */
    fun setJoystickState(context: Context, state: JoystickState) {
        synchronized(lock) {
            val currentContext = applicationContext(context)
            // With no joystick the call returns from the function, so nothing is published.
            val walker = joystick ?: return
            val wasMoving = walker.hasHeading
            val hadError = walker.errorMessage != null
            walker.applyJoystickState(state)
            // A heading while writes are blocked (external operation, game mode changing or
            // disconnected) stops the walker instead of moving it.
            if (walker.hasHeading && !canWriteLocation()) {
                stopJoystick(walker)
            } else if (walker.hasHeading && !wasMoving) {
                try {
                    LocationSdkBridge.startRuntime(currentContext)
                } catch (error: LocationSdkException) {
                    if (
                        walker.fail(
                            error.message ?: "Joystick coordinate write failed.",
                            error.sdkCode,
                        )
                    ) {
                        autoForwardEndedListener?.onComplete()
                    }
                }
            }
            // Starts a 100 ms ticker while there is a heading and writes are allowed, otherwise
            // stops it.
            refreshJoystickTicker(currentContext, walker)
            // A previous error is cleared by new input, so that case is published too.
            if (wasMoving == walker.hasHeading && !hadError) return
            // Also restarts the throttle window in tickJoystick, so the next step within 500 ms is
            // not published again.
            lastJoystickPublishTime = SystemClock.elapsedRealtime()
            snapshot()
        }.also(::publishSnapshot)
    }

    /**
     * Hands location writes to an outside operation: the joystick stops steering, and fluctuation,
     * its ticker and the service end.
     */
    fun startExternalMovement(context: Context): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        check(pathMovement?.getStatus()?.isActive != true) { "A route movement is active." }
        check(jumpMovement?.state?.isActive != true) { "A jump is active." }
        checkNotChanging()
        externalActive = true
        joystick?.let(::stopJoystick)
        if (fluctuation != null) {
            clearFluctuation()
            stopTicker()
            stopService(currentContext)
        }
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Resynchronises the joystick with the runtime's location, which the outside operation may
     * have moved, and restarts fluctuation if it is enabled and nothing else is active.
     */
    fun stopExternalMovement(context: Context): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        externalActive = false
        joystick?.let { walker ->
            LocationSdkBridge.getLocationIfRunning()?.let { walker.position = it }
        }
        if (fluctuationEnabled && currentMovementMode() == RouteMode.NONE) {
            startFluctuationAtCurrentLocation(currentContext)
        }
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Only clears the flag: it restarts nothing and publishes nothing.
     */
    fun clearExternalMovement() = synchronized(lock) {
        externalActive = false
    }

    fun setRealisticSpeedEnabled(context: Context, enabled: Boolean): MovementSnapshot =
        synchronized(lock) {
            applicationContext(context)
            realisticSpeedEnabled = enabled
            // Only an active path is updated. New paths and walkers read realisticSpeedEnabled when
            // they are built.
            pathMovement?.takeIf { it.getStatus().isActive }?.setJitterEnabled(enabled)
            // Unlike the path, the joystick walker takes the setting at once.
            joystick?.jitterEnabled = enabled
            snapshot()
        }.also(::publishSnapshot)

    /**
     * Disabling ends fluctuation. During a jump the ticker is kept only while the jump still
     * auto-jumps. Enabling during a jump fluctuates around the current jump point.
     */
    fun setFluctuationEnabled(context: Context, enabled: Boolean): MovementSnapshot =
        synchronized(lock) {
            val currentContext = applicationContext(context)
            fluctuationEnabled = enabled
            val jump = jumpMovement?.takeIf { it.state.isActive }
            // When disabling during a jump the ticker is kept only if the jump still auto-jumps;
            // otherwise ticker and service end.
            if (!enabled) {
                if (fluctuation != null) {
                    clearFluctuation()
                    if (jump != null) {
                        refreshJumpTicker(currentContext)
                    } else {
                        stopTicker()
                        stopService(currentContext)
                    }
                }
            } else if (jump != null) {
                val point = jump.currentPoint
                // Does nothing when fluctuation already runs or the jump has no current point.
                if (fluctuation == null && point != null) {
                    restartFluctuation(point)
                    refreshJumpTicker(currentContext)
                }
            } else if (
                currentMovementMode() == RouteMode.NONE
            ) {
                startFluctuationAtCurrentLocation(currentContext)
            }
            snapshot()
        }.also(::publishSnapshot)

    /**
     * Only an active path can be paused; the ticker stops but startService keeps the service and
     * refreshes its notification with the PAUSED state.
     */
    fun pauseMovement(context: Context): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        val movement =
            pathMovement?.takeIf { it.getStatus().isActive }
                ?: throw IllegalStateException("No movement is active.")
        movement.pause()
        stopTicker()
        startService(currentContext)
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Called when game mode ends. A running path is paused and a jump stops auto-jumping, so
     * both need an explicit resume. Fluctuation is then restarted on the common runtime. If that
     * start fails, the error is recorded and fluctuation stops.
     */
    private fun onGameModeEnded(context: Context) {
        joystick?.headingRelative = true
        // Only a RUNNING path is paused; one already paused keeps its state.
        pathMovement?.takeIf { it.getStatus() == MovementStatus.RUNNING }?.let {
            it.pause()
            stopTicker()
            startService(context)
        }
        jumpMovement?.takeIf { it.state.isActive && it.isAutoJumpEnabled }?.let {
            it.setAutoJumpEnabled(false, SystemClock.elapsedRealtime())
            refreshJumpTicker(context)
        }
        if (
            fluctuationEnabled &&
            fluctuation == null &&
            currentMovementMode() == RouteMode.NONE
        ) {
            // Uses getCurrentCoordinate, unlike startFluctuationAtCurrentLocation, which needs a
            // running runtime.
            LocationSdkBridge.getCurrentCoordinate()?.let {
                beginFluctuation(context, it)
            }
        }
        // Fluctuation writes need the common runtime, so it is started here; on failure the error
        // is recorded for snapshots.
        if (fluctuation != null) {
            try {
                LocationSdkBridge.startRuntime(context)
            } catch (error: LocationSdkException) {
                Log.w(TAG, "Common mode could not start for fluctuation.", error)
                fluctuationErrorMessage = error.message ?: "Fluctuation coordinate write failed."
                fluctuationErrorCode = error.sdkCode
                stopFluctuation(context)
            }
        }
    }

    /**
     * Refuses while game mode is changing; the runtime is started before resume, so an SDK failure
     * leaves the path paused.
     */
    fun resumePath(context: Context): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        val movement =
            pathMovement?.takeIf { it.getStatus().isActive }
                ?: throw IllegalStateException("No movement is active.")
        checkNotChanging()
        LocationSdkBridge.startRuntime(currentContext)
        movement.resume()
        writeFailures = 0
        startTicker(currentContext, LOCATION_INTERVAL_MILLIS)
        startService(currentContext)
        snapshot()
    }.also(::publishSnapshot)

    /**
     * An active jump is stopped in preference to a path; with neither active the call throws.
     */
    fun stopMovement(context: Context): MovementSnapshot = synchronized(lock) {
        val currentContext = applicationContext(context)
        val jump = jumpMovement?.takeIf { it.state.isActive }
        if (jump == null) {
            val movement =
                pathMovement?.takeIf { it.getStatus().isActive }
                    ?: throw IllegalStateException("No movement is active.")
            movement.stop()
            finishPath(currentContext, movement)
        } else {
            jump.stop()
            finishJump(currentContext, jump)
        }
        snapshot()
    }.also(::publishSnapshot)

    /**
     * Only an active path accepts a speed; joystick speed goes through setJoystickSpeed.
     */
    fun setSpeed(context: Context, speedMetresPerSecond: Double): MovementSnapshot =
        synchronized(lock) {
            applicationContext(context)
            val movement =
                pathMovement?.takeIf { it.getStatus().isActive }
                    ?: throw IllegalStateException("No movement is active.")
            movement.setSpeed(speedMetresPerSecond)
            snapshot()
        }.also(::publishSnapshot)

    /**
     * On an SDK failure the jump is marked failed, the snapshot with that failure is published,
     * and only then is the error rethrown to the caller.
     */
    fun jumpNext(context: Context): MovementSnapshot {
        var sdkError: LocationSdkException? = null
        return synchronized(lock) {
            val currentContext = applicationContext(context)
            val jump =
                jumpMovement?.takeIf { it.state.isActive }
                    ?: throw IllegalStateException("No jump is active.")
            checkNotChanging()
            // Thrown inside the lock, so nothing is published when there is no next point.
            if (!jump.hasNext()) throw IllegalStateException("There is no next location to jump to.")
            val position = jump.position + 1
            try {
                advanceJump(currentContext, jump, position, jump.currentPoint)
                jumpFailures = 0
                // A manual step ends auto-jump.
                jump.setAutoJumpEnabled(false, SystemClock.elapsedRealtime())
            } catch (error: LocationSdkException) {
                sdkError = error
                // The failure is stored on the jump, so the published snapshot shows its message
                // and code.
                jump.fail(
                    error.message ?: "Jump coordinate write failed.",
                    error.sdkCode,
                )
            }
            refreshJumpTicker(currentContext)
            snapshot()
        }.also(::publishSnapshot).also {
            sdkError?.let { throw it }
        }
    }

    /**
     * Same flow as jumpNext, one position back; a successful step also ends auto-jump.
     */
    fun jumpPrevious(context: Context): MovementSnapshot {
        var sdkError: LocationSdkException? = null
        return synchronized(lock) {
            val currentContext = applicationContext(context)
            val jump =
                jumpMovement?.takeIf { it.state.isActive }
                    ?: throw IllegalStateException("No jump is active.")
            checkNotChanging()
            if (!jump.hasPrevious()) {
                throw IllegalStateException("There is no previous location to jump to.")
            }
            val position = jump.position - 1
            try {
                advanceJump(currentContext, jump, position, jump.currentPoint)
                jumpFailures = 0
                jump.setAutoJumpEnabled(false, SystemClock.elapsedRealtime())
            } catch (error: LocationSdkException) {
                sdkError = error
                jump.fail(
                    error.message ?: "Jump coordinate write failed.",
                    error.sdkCode,
                )
            }
            refreshJumpTicker(currentContext)
            snapshot()
        }.also(::publishSnapshot).also {
            sdkError?.let { throw it }
        }
    }

    /**
     * Enabling resets the failure count, so auto-jump gets three fresh attempts; the ticker
     * follows the new setting.
     */
    fun setAutoJumpEnabled(context: Context, enabled: Boolean): MovementSnapshot =
        synchronized(lock) {
            val currentContext = applicationContext(context)
            val jump =
                jumpMovement?.takeIf { it.state.isActive }
                    ?: throw IllegalStateException("No jump is active.")
            jump.setAutoJumpEnabled(enabled, SystemClock.elapsedRealtime())
            if (enabled) jumpFailures = 0
            refreshJumpTicker(currentContext)
            snapshot()
        }.also(::publishSnapshot)

    fun onServiceStopped(token: Int) {
        synchronized(lock) {
            if (token == serviceToken) serviceRunning = false
        }
    }

    /**
     * Every call bumps snapshotSequence even though nothing is published.
     */
    fun getSnapshot(): MovementSnapshot = synchronized(lock) { snapshot() }

    /**
     * Only FLUCTUATION, JUMP and JOYSTICK map directly; every other mode, EXTERNAL and NONE
     * included, reports PAUSED when a path is paused and MOVING otherwise.
     */
    fun getMovementState(): MovementState = synchronized(lock) {
        when (currentMovementMode()) {
            RouteMode.FLUCTUATION -> MovementState.FLUCTUATING
            RouteMode.JUMP -> MovementState.JUMPING
            RouteMode.JOYSTICK -> MovementState.JOYSTICK
            else -> {
                if (pathMovement?.getStatus() == MovementStatus.PAUSED) {
                    MovementState.PAUSED
                } else {
                    MovementState.MOVING
                }
            }
        }
    }

    fun setSnapshotListener(listener: TrackingListener?) {
        snapshotListener = listener
    }

    /**
     * Exhaustive over RouteMode, so a new mode must be placed in one group here.
     */
    fun isMoving(): Boolean = synchronized(lock) {
        when (currentMovementMode()) {
            RouteMode.PATH,
            RouteMode.JUMP,
            RouteMode.FLUCTUATION,
            RouteMode.JOYSTICK -> true
            RouteMode.EXTERNAL,
            RouteMode.NONE -> false
        }
    }

    fun setAutoForwardEndedListener(listener: SimpleCallback?) {
        autoForwardEndedListener = listener
    }

    /**
     * Compares by identity, so a caller whose listener was already replaced does not clear the
     * newer one.
     */
    fun clearSnapshotListener(expectedListener: TrackingListener) {
        if (snapshotListener === expectedListener) snapshotListener = null
    }

    /**
     * Runs on the ticker thread; it advances at most one mode per run and publishes only when
     * something changed.
     */
    private fun tick(generation: Int) {
        val eventSnapshot = synchronized(lock) {
            // A run scheduled by a ticker that stopTicker has since replaced is dropped here.
            if (generation != tickGeneration) return
            val currentContext = appContext ?: return
            val currentTime = SystemClock.elapsedRealtime()
            // Milliseconds become seconds and are capped: a 1200 ms gap gives 1.2, an 8000 ms gap
            // gives 5.0.
            val elapsedSeconds =
                ((currentTime - lastTickTime) / 1000.0).coerceAtMost(MAX_TICK_SECONDS)
            lastTickTime = currentTime
            // The clock is already updated, so the time spent changing game mode is not later
            // counted as movement.
            if (gameMode?.isTransitioning == true) return
            val movement = pathMovement
            val jump = jumpMovement
            val joystickWalker = joystick
            // Priority: a running path, then the joystick, then a due jump, then due fluctuation;
            // a paused path falls through, and with nothing to do the run returns without a
            // snapshot.
            when {
                movement?.getStatus() == MovementStatus.RUNNING ->
                    tickPath(currentContext, movement, elapsedSeconds.coerceAtLeast(0.0))
                joystickWalker != null -> {
                    if (
                        !tickJoystick(
                            currentContext,
                            joystickWalker,
                            elapsedSeconds.coerceAtLeast(0.0),
                            currentTime,
                        )
                    ) {
                        return
                    }
                }
                jump != null && jump.isDue(currentTime) -> tickJump(currentContext, jump)
                // Also serves a jump with fluctuation, since the jump branch above is taken only
                // when the jump is due.
                fluctuation != null && currentTime >= nextFluctuationTime -> {
                    updateFluctuation(currentContext)
                }
                else -> return
            }
            snapshot()
        }
        publishSnapshot(eventSnapshot)
    }

    /**
     * Returns whether tick should publish a snapshot: true when the joystick stops, fails or a
     * publish is due, false when there is no step, a write is retried, or the throttle window is
     * still open.
     */
    private fun tickJoystick(
        context: Context,
        walker: RouteWalker,
        elapsedSeconds: Double,
        currentTime: Long,
    ): Boolean {
        if (!walker.hasHeading || !canWriteLocation()) {
            stopJoystick(walker)
            return true
        }
        // A null step means nothing to write this run, and nothing is published.
        val coordinate = walker.joystickStep(elapsedSeconds) ?: return false
        try {
            LocationSdkBridge.setCoordinate(context, coordinate)
            // The walker advances only after a successful write, so its position matches what the
            // runtime holds.
            walker.advance(coordinate, elapsedSeconds)
            writeFailures = 0
        } catch (error: LocationSdkException) {
            writeFailures++
            Log.w(TAG, "Joystick coordinate write failed ($writeFailures).", error)
            if (
                writeFailures >= MAXIMUM_CONSECUTIVE_WRITE_FAILURES ||
                isDisconnected()
            ) {
                // Reset so a later restart of the joystick begins with a fresh count.
                writeFailures = 0
                if (
                    walker.fail(
                        error.message ?: "Joystick coordinate write failed.",
                        error.sdkCode,
                    )
                ) {
                    autoForwardEndedListener?.onComplete()
                }
                stopTicker()
                return true
            }
            // Below the threshold the step is dropped and the next tick tries again, without a
            // snapshot.
            return false
        }
        // Snapshots are published at most every LOCATION_INTERVAL_MILLIS while steering.
        if (currentTime - lastJoystickPublishTime < LOCATION_INTERVAL_MILLIS) return false
        lastJoystickPublishTime = currentTime
        return true
    }

    private fun refreshJoystickTicker(context: Context, walker: RouteWalker) {
        if (walker.hasHeading && canWriteLocation()) {
            // An existing ticker is kept, so repeated input does not restart the schedule.
            if (ticker == null) startTicker(context, 100L)
        } else {
            stopTicker()
        }
    }

    private fun checkNotChanging() {
        check(gameMode?.isTransitioning != true) { "Game mode is changing." }
    }

    /**
     * False during an external operation, while game mode changes, or once the game is
     * disconnected.
     */
    private fun canWriteLocation(): Boolean =
        !externalActive && gameMode?.isTransitioning != true && !isDisconnected()

    private fun isDisconnected(): Boolean =
        gameMode?.status == ConnectionState.DISCONNECTED

    /**
     * Only the change into DISCONNECTED stops the joystick and auto-jump. Repeated disconnect
     * values do nothing more. With gameMode null it stays null.
     */
    private fun markGameDisconnected(context: Context, value: String) {
        val wasDisconnected = isDisconnected()
        gameMode = gameMode?.disconnectIfMatching(value)
        if (!wasDisconnected && isDisconnected()) {
            joystick?.let(::stopJoystick)
            jumpMovement?.takeIf { it.state.isActive && it.isAutoJumpEnabled }?.let {
                it.setAutoJumpEnabled(false, SystemClock.elapsedRealtime())
                refreshJumpTicker(context)
            }
        }
    }

    /**
     * Leaves the joystick field set: the walker stays and only its auto-forward and the ticker
     * end.
     */
    private fun stopJoystick(walker: RouteWalker) {
        if (walker.clearAutoForward()) autoForwardEndedListener?.onComplete()
        stopTicker()
    }

    /**
     * Needs a running runtime's location; without one, or while game mode changes, nothing starts.
     */
    private fun startFluctuationAtCurrentLocation(context: Context) {
        if (gameMode?.isTransitioning == true) return
        val currentCoordinate =
            LocationSdkBridge.getLocationIfRunning() ?: return
        beginFluctuation(context, currentCoordinate)
    }

    /**
     * Clears the last fluctuation error, then starts the walker, a 500 ms ticker and the service.
     */
    private fun beginFluctuation(
        context: Context,
        currentCoordinate: MovementCoordinate,
    ) {
        fluctuationErrorMessage = null
        fluctuationErrorCode = null
        startFluctuation(currentCoordinate)
        startTicker(context, LOCATION_INTERVAL_MILLIS)
        startService(context)
    }

    /**
     * Builds the listener view from the current fields; callers hold the lock.
     */
    private fun snapshot(): MovementSnapshot {
        val movement = pathMovement
        val jump = jumpMovement
        val routeMode = currentMovementMode()
        val walker = fluctuation
        val activeJoystick = joystick
        // Shows the joystick position in joystick mode, the fluctuating point during fluctuation
        // or a jump, then the jump point, then the path position.
        val displayedCoordinate: MovementCoordinate? =
            when {
                activeJoystick != null && routeMode == RouteMode.JOYSTICK ->
                    activeJoystick.position
                walker != null && (routeMode == RouteMode.FLUCTUATION || routeMode == RouteMode.JUMP) ->
                    walker.current
                jump != null -> jump.currentPoint
                else -> movement?.currentPosition
            }
        snapshotSequence++
        return MovementSnapshot(
            sequence = snapshotSequence,
            status = movement?.getStatus()?.value ?: jump?.state?.value ?: "idle",
            activeWriter = routeMode.label,
            direction = (movement?.getDirection() ?: jump?.direction)?.label,
            loopCount = movement?.getLoopCount() ?: jump?.loopCount ?: 0,
            loopIndex = movement?.getSegmentIndex() ?: 0,
            speedMetresPerSecond = movement?.getSpeed() ?: 0.0,
            actualSpeedMetresPerSecond = movement?.currentSpeed ?: 0.0,
            loopDistanceMetres = movement?.segmentLength ?: 0.0,
            totalDistanceMetres = movement?.totalLength ?: 0.0,
            travelledDistanceMetres = movement?.distanceTraveled ?: 0.0,
            progress = movement?.progress ?: 0.0,
            coordinate = displayedCoordinate,
            routeCoordinates = movement?.getForwardPath()?.coordinates ?: jump?.points.orEmpty(),
            errorMessage = movement?.getPauseMessage() ?: jump?.message,
            errorSdkCode = movement?.getPauseCode() ?: jump?.errorCode,
            realisticSpeedEnabled = realisticSpeedEnabled,
            locationFluctuationEnabled = fluctuationEnabled,
            fluctuationCenter = walker?.center,
            fluctuationErrorMessage = fluctuationErrorMessage,
            fluctuationErrorSdkCode = fluctuationErrorCode,
            jump =
                jump?.let {
                    // canJumpPrevious and canJumpNext come from the jump itself, matching the
                    // checks in jumpPrevious and jumpNext.
                    JumpSnapshot(
                        sessionId = it.sessionId,
                        position = it.position,
                        sequenceLength = it.order.size,
                        autoJumpEnabled = it.isAutoJumpEnabled,
                        canJumpPrevious = it.hasPrevious(),
                        canJumpNext = it.hasNext(),
                        jumpCount = it.jumpCount,
                        cooldownSeconds = it.cooldownSeconds,
                        lastJumpAtMilliseconds = it.lastJumpAtMillis,
                    )
                },
            game = gameMode,
            joystick =
                activeJoystick?.let {
                    JoystickSnapshot(
                        isMoving = it.hasHeading,
                        isAutoForward = it.isAutoForward,
                        speedMetresPerSecond = it.baseSpeed,
                        actualSpeedMetresPerSecond = it.currentSpeed,
                        errorMessage = it.errorMessage,
                        errorSdkCode = it.errorSdkCode,
                    )
                },
        )
    }

    /**
     * A RuntimeException from the listener is logged, so it cannot break the calling operation or
     * the ticker.
     */
    private fun publishSnapshot(value: MovementSnapshot?) {
        if (value == null) return
        try {
            snapshotListener?.onTrackingChanged(value)
        } catch (error: RuntimeException) {
            Log.w(TAG, "Movement snapshot listener failed.", error)
        }
    }

    /**
     * Order sets precedence: an active path or jump wins over an external operation, which wins
     * over the joystick, which wins over fluctuation.
     */
    private fun currentMovementMode(): RouteMode =
        when {
            pathMovement?.getStatus()?.isActive == true -> RouteMode.PATH
            jumpMovement?.state?.isActive == true -> RouteMode.JUMP
            externalActive -> RouteMode.EXTERNAL
            joystick != null -> RouteMode.JOYSTICK
            fluctuation != null -> RouteMode.FLUCTUATION
            else -> RouteMode.NONE
        }

    /**
     * The first application context is cached; contexts passed later are used only for that
     * lookup.
     */
    private fun applicationContext(context: Context): Context =
        appContext ?: context.applicationContext.also { appContext = it }

    /**
     * Always replaces any running ticker; the first run comes one period after the start.
     */
    private fun startTicker(context: Context, periodMillis: Long) {
        stopTicker()
        // Captured after stopTicker has bumped the generation, so only this ticker's runs pass the
        // check in tick.
        val generation = tickGeneration
        lastTickTime = SystemClock.elapsedRealtime()
        acquireWakeLock(context)
        ticker =
            Executors.newSingleThreadScheduledExecutor { task ->
                Thread(task, "MovementEngineTicker")
            }.also { worker ->
                worker.scheduleWithFixedDelay(
                    {
                        // The catch keeps the schedule alive, since scheduleWithFixedDelay cancels
                        // later runs once a task throws.
                        try {
                            tick(generation)
                        } catch (error: RuntimeException) {
                            Log.e(TAG, "Movement tick failed.", error)
                        }
                    },
                    periodMillis,
                    periodMillis,
                    TimeUnit.MILLISECONDS,
                )
            }
    }

    private fun stopTicker() {
        // Bumping the generation turns ticks still queued on the old executor into no-ops.
        tickGeneration++
        ticker?.shutdownNow()
        // Dropping the reference lets the `ticker == null` checks in the refresh methods start a
        // new one.
        ticker = null
        // The wake lock is held exactly while a ticker exists.
        releaseWakeLock()
    }

    /**
     * One wake lock object is created lazily and reused for every ticker.
     */
    private fun acquireWakeLock(context: Context) {
        val activeWakeLock =
            wakeLock ?: context
                .getSystemService(PowerManager::class.java)!!
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "LocationChanger:Movement",
                )
                .also {
                    // Not reference-counted, so repeated acquire calls do not stack and one
                    // release frees the lock.
                    it.setReferenceCounted(false)
                    wakeLock = it
                }
        activeWakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS)
    }

    private fun releaseWakeLock() {
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    /**
     * Also refreshes the notification when the service already runs, which keeps it in step with
     * pause, resume and mode changes.
     */
    private fun startService(context: Context) {
        if (serviceRunning) {
            MovementEngineService.showNotification(context, getMovementState())
            return
        }
        if (!MovementEngineService.hasLocationPermission(context)) {
            Log.w(TAG, "Movement service needs a location permission to start.")
            return
        }
        try {
            // The token is taken before the start, so onServiceStopped can match it with this
            // instance.
            val token = ++serviceToken
            MovementEngineService.startMovementService(context, token)
            serviceRunning = true
        } catch (error: IllegalStateException) {
            Log.w(TAG, "Movement service could not start.", error)
        }
    }

    private fun stopService(context: Context) {
        if (!serviceRunning) return
        MovementEngineService.stopMovementService(context)
        serviceRunning = false
    }

    /**
     * lastLocation starts at the centre, so the first update writes a step unless the runtime has
     * moved elsewhere meanwhile.
     */
    private fun startFluctuation(center: MovementCoordinate) {
        val walker = RandomWalker(center)
        fluctuation = walker
        lastLocation = center
        writeFailures = 0
        scheduleFluctuation(walker)
    }

    private fun restartFluctuation(center: MovementCoordinate) {
        fluctuationErrorMessage = null
        fluctuationErrorCode = null
        startFluctuation(center)
    }

    private fun clearFluctuation() {
        fluctuation = null
        lastLocation = null
    }

    private fun scheduleFluctuation(walker: RandomWalker) {
        val delaySeconds = walker.nextInterval()
        // The interval is in seconds, so 2.5 becomes 2500 ms.
        val delayMillis = (delaySeconds * 1000).roundToLong()
        nextFluctuationTime = SystemClock.elapsedRealtime() + delayMillis
    }

    /**
     * Writes the point at requestedPosition and records it on the jump with a cooldown derived
     * from the distance from currentCoordinate.
     */
    private fun advanceJump(
        context: Context,
        jump: JumpSequence,
        requestedPosition: Int,
        currentCoordinate: MovementCoordinate?,
    ) {
        val coordinate = jump.getPointAt(requestedPosition)
        // The haversine distance is divided by 1000 and, with a random draw in [0, 1), turned into
        // cooldown seconds; without a starting coordinate the cooldown is 0.
        val delaySeconds =
            if (currentCoordinate == null) {
                0
            } else {
                CooldownCalculator.cooldownSeconds(
                    MovementPath.haversineDistance(currentCoordinate, coordinate) / 1000.0,
                    random.nextDouble(),
                )
            }
        // The SDK writes come before clearFluctuation and jump.advance, so a thrown error leaves
        // the jump's position and the fluctuation unchanged.
        LocationSdkBridge.startRuntime(context)
        LocationSdkBridge.setCoordinate(context, coordinate)
        clearFluctuation()
        jump.advance(
            position = requestedPosition,
            cooldownSeconds = delaySeconds,
            monotonicNowMillis = SystemClock.elapsedRealtime(),
            wallNowMillis = System.currentTimeMillis(),
        )
        // When fluctuation is enabled, fluctuation moves to the new point.
        if (fluctuationEnabled) restartFluctuation(coordinate)
    }

    /**
     * Writes one random-walk step, or follows the location if something else moved it.
     */
    private fun updateFluctuation(context: Context) {
        val walker = fluctuation ?: return
        val current = LocationSdkBridge.getLocationIfRunning()
        // Without a running runtime there is nothing to fluctuate around, so fluctuation stops.
        if (current == null) {
            stopFluctuation(context)
            return
        }
        // The location was moved elsewhere, so fluctuate around the new one.
        if (current != lastLocation) {
            startFluctuation(current)
            return
        }
        val next = walker.next()
        try {
            LocationSdkBridge.setCoordinate(context, next)
            lastLocation = next
            writeFailures = 0
            // The next step is due only after the walker's next random interval.
            scheduleFluctuation(walker)
        } catch (error: LocationSdkException) {
            writeFailures++
            Log.w(TAG, "Fluctuation coordinate write failed ($writeFailures).", error)
            if (
                writeFailures >= MAXIMUM_CONSECUTIVE_WRITE_FAILURES ||
                isDisconnected()
            ) {
                fluctuationErrorMessage = error.message ?: "Fluctuation coordinate write failed."
                fluctuationErrorCode = error.sdkCode
                stopFluctuation(context)
            } else {
                // Below the failure threshold the step is retried after a new interval.
                scheduleFluctuation(walker)
            }
        }
    }

    /**
     * Advances the route by the elapsed seconds, writes the new position and finishes the route
     * once advance makes it inactive.
     */
    private fun tickPath(
        context: Context,
        movement: RouteMovement,
        seconds: Double,
    ) {
        // The checkpoint lets a failed write undo the advance, so the next tick retries from the
        // same place.
        val checkpoint = movement.checkpoint()
        val coordinate = movement.advance(seconds)
        try {
            LocationSdkBridge.setCoordinate(context, coordinate)
            writeFailures = 0
        } catch (error: LocationSdkException) {
            movement.restoreCheckpoint(checkpoint)
            writeFailures++
            Log.w(TAG, "Movement coordinate write failed ($writeFailures).", error)
            if (
                writeFailures >= MAXIMUM_CONSECUTIVE_WRITE_FAILURES ||
                isDisconnected()
            ) {
                movement.pauseWithMessage(
                    error.message ?: "Movement coordinate write failed.",
                    error.sdkCode,
                )
                // Stops the ticker but keeps the service, so the paused route stays visible until
                // resumed or stopped.
                stopTicker()
                startService(context)
                return
            }
            return
        }
        if (!movement.getStatus().isActive) finishPath(context, movement)
    }

    private fun tickJump(context: Context, jump: JumpSequence) {
        // Reaching the last index completes the jump instead of writing again.
        if (jump.position >= jump.order.lastIndex) {
            jump.complete()
            finishJump(context, jump)
            return
        }
        try {
            advanceJump(context, jump, jump.position + 1, jump.currentPoint)
            jumpFailures = 0
        } catch (error: LocationSdkException) {
            // Below the threshold the jump stays as it was, and the next due tick retries it.
            jumpFailures++
            Log.w(TAG, "Jump coordinate write failed ($jumpFailures).", error)
            if (jumpFailures >= MAXIMUM_CONSECUTIVE_WRITE_FAILURES || isDisconnected()) {
                jumpFailures = 0
                jump.fail(
                    error.message ?: "Jump coordinate write failed.",
                    error.sdkCode,
                )
                // The failed jump is no longer active, so refreshJumpTicker returns early and the
                // ticker keeps running.
                refreshJumpTicker(context)
            }
        }
    }

    private fun refreshJumpTicker(context: Context) {
        val jump = jumpMovement?.takeIf { it.state.isActive } ?: return
        // A ticker is needed only while the jump auto-jumps or fluctuation runs.
        if (jump.isAutoJumpEnabled || fluctuation != null) {
            if (ticker == null) startTicker(context, LOCATION_INTERVAL_MILLIS)
        } else {
            stopTicker()
        }
    }

    /**
     * Fluctuation continues only when it is enabled, the jump completed or was stopped, and it has
     * a point. Any other outcome shuts down ticker and service.
     */
    private fun finishJump(context: Context, jump: JumpSequence) {
        val stopped =
            jump.state == MovementStatus.COMPLETED ||
                jump.state == MovementStatus.STOPPED
        val currentPoint = jump.currentPoint
        if (!fluctuationEnabled || !stopped || currentPoint == null) {
            clearFluctuation()
            stopTicker()
            stopService(context)
            return
        }
        // An existing fluctuation keeps its walker; only the ticker and service are ensured.
        if (fluctuation == null) {
            beginFluctuation(context, currentPoint)
        } else {
            if (ticker == null) startTicker(context, LOCATION_INTERVAL_MILLIS)
            startService(context)
        }
    }

    /**
     * The ticker is stopped first; beginFluctuation starts a new one for fluctuation.
     */
    private fun finishPath(context: Context, movement: RouteMovement) {
        stopTicker()
        val stopped =
            movement.getStatus() == MovementStatus.COMPLETED ||
                movement.getStatus() == MovementStatus.STOPPED
        // A path that ended any other way, or with fluctuation disabled, also ends the service.
        if (!fluctuationEnabled || !stopped) {
            stopService(context)
            return
        }
        // Fluctuation continues at the route's last position.
        beginFluctuation(context, movement.currentPosition)
    }

    /**
     * During an active jump the ticker stays only while auto-jump needs it; otherwise ticker and
     * service end.
     */
    private fun stopFluctuation(context: Context) {
        clearFluctuation()
        if (jumpMovement?.state?.isActive == true) {
            refreshJumpTicker(context)
        } else {
            stopTicker()
            stopService(context)
        }
    }
}
