package com.api.location

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.valdania.JoystickState
import com.valdania.JoystickView
import com.valdania.R
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin

/**
 * Foreground service while a game is driven. With a joystick, its stick moves the location
 * through [LocationRuntime.moveBy] at the given speed.
 */
class ArGameLocationService : Service(), JoystickView.JoystickListener {

    private var joystick: JoystickView? = null
    private var joystickParams: WindowManager.LayoutParams? = null
    private var ticker: ScheduledExecutorService? = null
    private var tick: ScheduledFuture<*>? = null

    /** Read by the ticker thread. */
    @Volatile private var stick: JoystickState = JoystickState.IDLE
    @Volatile private var speedMetersPerSecond = LocationStartOptions.DEFAULT_JOYSTICK_SPEED_METERS_PER_SECOND

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val displayName = intent?.getStringExtra(EXTRA_DISPLAY_NAME).orEmpty()
        startForegroundNotification(displayName)
        speedMetersPerSecond = intent?.getDoubleExtra(EXTRA_JOYSTICK_SPEED, speedMetersPerSecond)
            ?: speedMetersPerSecond
        if (intent?.getBooleanExtra(EXTRA_SHOW_JOYSTICK, false) == true) showJoystick() else hideJoystick()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        hideJoystick()
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    private fun startForegroundNotification(displayName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.ar_game_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(getString(R.string.ar_game_notification_title, displayName))
            .setContentText(getString(R.string.ar_game_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun showJoystick() {
        if (joystick != null || !Settings.canDrawOverlays(this)) return
        val view = JoystickView(this).also {
            it.listener = this
            it.speedMetresPerSecond = speedMetersPerSecond
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }
        getSystemService(WindowManager::class.java)!!.addView(view, params)
        joystick = view
        joystickParams = params
        ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "ArGameJoystick") }
    }

    private fun hideJoystick() {
        val view = joystick ?: return
        joystick = null
        joystickParams = null
        stick = JoystickState.IDLE
        ticker?.shutdownNow()
        ticker = null
        tick = null
        runCatching { getSystemService(WindowManager::class.java)!!.removeView(view) }
    }

    /** Steps the location once: TICK_MS of movement towards the stick's bearing. */
    private fun step() {
        val bearing = stick.bearingDegrees ?: return
        val radians = Math.toRadians(bearing)
        try {
            LocationRuntime.moveBy(this, sin(radians), cos(radians), TICK_MS / 1000.0, speedMetersPerSecond)
        } catch (error: Exception) {
            Log.w(TAG, "Joystick step failed", error)
        }
    }

    // ---- JoystickView.JoystickListener ----

    override fun onStickValue(state: JoystickState) {
        stick = state
        val ticker = ticker ?: return
        if (state.bearingDegrees == null) {
            tick?.cancel(false)
            tick = null
        } else if (tick == null) {
            tick = ticker.scheduleWithFixedDelay(::step, 0L, TICK_MS, TimeUnit.MILLISECONDS)
        }
    }

    override fun onCloseClick() = hideJoystick()

    override fun onDrag(dx: Float, dy: Float) {
        val view = joystick ?: return
        val params = joystickParams ?: return
        params.x += dx.toInt()
        params.y += dy.toInt()
        getSystemService(WindowManager::class.java)!!.updateViewLayout(view, params)
    }

    override fun onDragEnd() = Unit

    /** The view has already applied its new scale and collapsed state. */
    override fun onResize(scale: Float, ended: Boolean) = Unit

    override fun onCollapseToggle(collapsed: Boolean) = Unit

    override fun onSpeedChanged(metresPerSecond: Double, fromUser: Boolean) {
        speedMetersPerSecond = metresPerSecond
    }

    companion object {
        private const val TAG = "ArGameLocationService"
        private const val CHANNEL_ID = "ar_game_location"
        private const val NOTIFICATION_ID = 2002
        private const val TICK_MS = 200L
        private const val EXTRA_DISPLAY_NAME = "displayName"
        private const val EXTRA_SHOW_JOYSTICK = "showJoystick"
        private const val EXTRA_JOYSTICK_SPEED = "joystickSpeedMetersPerSecond"

        fun start(
            context: Context,
            displayName: String,
            showJoystick: Boolean,
            joystickSpeedMetersPerSecond: Double,
        ) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ArGameLocationService::class.java)
                    .putExtra(EXTRA_DISPLAY_NAME, displayName)
                    .putExtra(EXTRA_SHOW_JOYSTICK, showJoystick)
                    .putExtra(EXTRA_JOYSTICK_SPEED, joystickSpeedMetersPerSecond),
            )
        }

        fun stopAll(context: Context) {
            context.stopService(Intent(context, ArGameLocationService::class.java))
        }
    }
}
