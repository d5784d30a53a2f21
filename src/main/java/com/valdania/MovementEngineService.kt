/*
 * Keeps the movement engine running in the foreground behind an ongoing, low-importance
 * notification whose text follows the current MovementState. Callers start it through
 * startMovementService with a generation number, which onStartCommand stores and which both stop
 * paths hand back to MovementEngine.onServiceStopped. Once started, the service promotes itself to
 * a location-type foreground service. If the engine is not moving at that point, it removes itself
 * straight away. showNotification later changes the text by reposting under the same notification
 * id.
 */
package com.valdania

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps [MovementEngine] running while the UI is in
 * the background.
 */
class MovementEngineService : Service() {

    /**
     * The movement generation this service instance was started for; it is
     * handed back to [MovementEngine] when the service stops.
     */
    private var generation: Int = -1

    companion object {

        /** Returns the content [PendingIntent] that opens the app. */
        private fun createContentIntent(context: Context): PendingIntent? {
            // Without a launch intent for this package the notification simply has no tap action,
            // because setContentIntent then receives null.
            val launch = context.packageManager
                .getLaunchIntentForPackage(context.packageName) ?: return null

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
            // FLAG_UPDATE_CURRENT refreshes the one PendingIntent kept for request code 0.
            val flags = PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT

            return PendingIntent.getActivity(context, 0, launch, flags)
        }

        /** Ensures the notification channel exists on Android 8+. */
        @SuppressLint("NewApi")
        private fun createNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            val manager = context.getSystemService(NotificationManager::class.java)!!

            // The id "movement_engine" must match the one given to Notification.Builder below;
            // recreating an existing channel adds no second one, so this can run on every build.
            val channel = NotificationChannel(
                "movement_engine",
                context.getString(StringResources.movementChannelName),
                NotificationManager.IMPORTANCE_LOW,
            )

            manager.createNotificationChannel(channel)
        }

        /**
         * Builds the ongoing notification shown while the engine is in
         * [state].
         */
        @SuppressLint("NewApi")
        private fun createNotification(context: Context, state: MovementState): Notification {
            createNotificationChannel(context)

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, "movement_engine")
            else
                @Suppress("DEPRECATION")
                Notification.Builder(context)

            // The when covers every MovementState, so adding a state will not compile until it
            // gets its text here.
            val detailResource = when (state) {
                MovementState.FLUCTUATING ->
                    StringResources.fluctuatingNotificationText
                MovementState.MOVING ->
                    StringResources.movingNotificationText
                MovementState.JUMPING ->
                    StringResources.jumpingNotificationText
                MovementState.JOYSTICK ->
                    StringResources.joystickNotificationText
                MovementState.PAUSED ->
                    StringResources.pausedNotificationText
            }

            return builder
                .setContentTitle(context.getString(StringResources.movementNotificationTitle))
                .setContentText(context.getString(detailResource))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(createContentIntent(context))
                .setOngoing(true)
                .build()
        }

        /** Starts the movement foreground service for [generation]. */
        fun startMovementService(context: Context, generation: Int) {
            // On Android 8 and later this obliges the service to call startForeground soon after
            // it starts, which onStartCommand does.
            ContextCompat.startForegroundService(
                context,
                Intent(context, MovementEngineService::class.java)
                    .putExtra("generation", generation),
            )
        }

        /** Stops the movement foreground service. */
        fun stopMovementService(context: Context) {
            context.stopService(Intent(context, MovementEngineService::class.java))
        }

        /** Replaces the ongoing movement notification to reflect [kind]. */
        @SuppressLint("MissingPermission")
        fun showNotification(context: Context, kind: MovementState) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // Id 2001 is the one passed to startForeground, so this replaces the foreground
            // notification instead of adding another.
            manager.notify(2001, createNotification(context, kind))
        }

        /**
         * Returns whether fine or coarse location access is granted; always
         * true before Android 14.
         */
        fun hasLocationPermission(context: Context): Boolean {
            // From Android 14 a location-type foreground service needs one of these permissions,
            // and either fine or coarse is enough.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
            return listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ).any { permission ->
                ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel(this)
    }

    override fun onDestroy() {
        // Reports the generation this instance held, which stays -1 if no start intent ever
        // arrived.
        MovementEngine.onServiceStopped(generation)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without the extra, keeps the current value, so a restart does not
        // lose the previous generation.
        generation = intent?.getIntExtra("generation", generation) ?: generation

        try {
            startForegroundNotification()
        } catch (error: RuntimeException) {
            Log.w("MovementEngineService", "Movement service could not enter the foreground.", error)
            MovementEngine.onServiceStopped(generation)
            stopSelf()
            return START_NOT_STICKY
        }

        // If the engine is no longer moving, the notification is dropped and the service ends, and
        // onDestroy then reports the stop.
        if (!MovementEngine.isMoving()) stopForegroundService()
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start call arrives.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        JoystickEngineBridge.onTaskRemoved(this)
        super.onTaskRemoved(rootIntent)
    }

    @SuppressLint("MissingPermission")
    private fun startForegroundNotification() {
        val notification = createNotification(this, MovementEngine.getMovementState())

        // The startForeground overload that takes a service type exists only from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(
                2001,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        else
            @Suppress("DEPRECATION")
            startForeground(2001, notification)
    }

    private fun stopForegroundService() {
        stopForeground(STOP_FOREGROUND_REMOVE)

        stopSelf()
    }
}
