/*
 * Runs as a process-wide singleton that takes callbacks from the joystick overlay. It forwards
 * state and speed changes to MovementEngine on one background thread, so they are applied in call
 * order. install must run first: it keeps the application context, registers as the overlay
 * callback and resets the stick whenever auto-forward ends. Overlay teardown and stop-reason
 * events run on the main thread through one Handler, while stopping the engine happens on the
 * caller's thread.
 */
package com.valdania

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

// Bridges the joystick overlay to MovementEngine's joystick mode
// and reports stop reasons to the registered EventSink.
object JoystickEngineBridge : SimulationListener {
    /**
     * Set once by install; callbacks that need it throw through error() if install was skipped.
     */
    private var appContext: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread applies engine updates in call order, so a mode change followed by a speed
     * change lands in that order.
     */
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "JoystickEngineBridge") }

    @Volatile var eventSink: EventSink? = null

    fun install(context: Context) {
        // Later calls return early, so the callback and the auto-forward listener are registered
        // only once.
        if (appContext != null) return
        appContext = context.applicationContext
        JoystickWindowHost.instance.setCallback(this)
        MovementEngine.setAutoForwardEndedListener {
            scheduleStickReset()
        }
    }

    fun onTaskRemoved(context: Context) {
        // There is nothing to stop when no joystick state exists and the overlay is hidden.
        if (MovementEngine.getSnapshot().joystick == null && !JoystickWindowHost.instance.isShowing) {
            return
        }
        stopJoystick(context, JoystickStopReason.TASK_REMOVED)
    }

    private fun scheduleStickReset() {
        // The reset is always posted, even from the main thread, so it runs after the current
        // message has finished.
        mainHandler.post {
            JoystickWindowHost.instance.reset()
        }
    }

    // ---- SimulationListener ----

    override fun onModeChanged(state: JoystickState) {
        val context = appContext ?: error("JoystickEngineBridge.install was not called.")
        executor.execute {
            MovementEngine.setJoystickState(context, state)
        }
    }

    /**
     * fromUser is ignored, so every speed change reaches the engine.
     */
    override fun onSpeedChanged(metresPerSecond: Double, fromUser: Boolean) {
        executor.execute {
            MovementEngine.setJoystickSpeed(metresPerSecond)
        }
    }

    override fun onCloseRequested() {
        stopJoystick(appContext ?: error("JoystickEngineBridge.install was not called."), JoystickStopReason.CLOSED)
    }

    override fun onPermissionLost() {
        stopJoystick(appContext ?: error("JoystickEngineBridge.install was not called."), JoystickStopReason.OVERLAY_PERMISSION_LOST)
    }

    fun stopJoystick(context: Context, reason: JoystickStopReason?): MovementSnapshot {
        // The engine stops synchronously and this snapshot is returned at once, while the overlay
        // teardown and the event may still be waiting on the main thread.
        val snapshot = MovementEngine.stopJoystickMode(context)
        runOnMainThread {
            JoystickWindowHost.instance.uninstall()
            // A null reason tears the overlay down without an event, and with no sink set the
            // event is dropped.
            if (reason != null) {
                eventSink?.let { sink ->
                    sink.onStopReason(reason)
                }
            }
        }
        return snapshot
    }

    private fun runOnMainThread(action: () -> Unit) {
        // Runs inline when already on the main thread and is posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }
}
