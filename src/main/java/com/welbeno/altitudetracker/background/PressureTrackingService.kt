/*
 * Runs the barometer inside a foreground service and writes every reading from its persisted
 * stream to the database, flagged as a background reading. onCreate posts the ongoing notification
 * first. It then builds the sensor wrapper with the calibrated sea-level pressure from
 * preferences, starts collecting its persisted readings on the service scope, and only then starts
 * the sensor. onDestroy stops the sensor and then cancels the scope, which ends the collection.
 * The companion start helper is the entry point that launches it.
 */
package com.welbeno.altitudetracker.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.welbeno.altitudetracker.R
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.sensor.PressureService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the barometer running and stores each persisted reading as a
 * background reading. Started by [PressureTrackingWatchdog].
 */
class PressureTrackingService : Service() {

    /**
     * Main-thread scope with a supervisor job, so one failing child coroutine does not cancel the
     * others; it is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held only so onDestroy can stop the sensor; it stays null until onCreate reaches its end.
     */
    private var pressureService: PressureService? = null

    override fun onCreate() {
        super.onCreate()
        // Recreating a channel that already exists leaves it unchanged, so this runs on every
        // create.
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Druckaufzeichnung", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Luftdruck wird aufgezeichnet")
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops it; that is why this comes before any sensor setup.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )

        val service = PressureService(this)
        val prefs = UserPreferences.getInstance(this)
        // Read once here before start; this class does not update the value afterwards.
        service.seaLevelPressure = prefs.calibratedSeaLevelPressure
        val repository = PressureRepository(AppDatabase.getInstance(this).pressureReadingDao())
        // onCreate runs on the main thread and the scope uses Main.immediate, so the collector is
        // already running when start() is called below. hasCalibration is asked again for each
        // snapshot, and the GPS altitude is always stored as null here.
        scope.launch {
            service.persistedReadings.collect { snapshot ->
                repository.insert(
                    pressureHpa = snapshot.pressureHpa,
                    altitudeBaroMeters = snapshot.altitudeMeters,
                    altitudeGpsMeters = null,
                    seaLevelPressure = snapshot.seaLevelPressureHpa,
                    isCalibrated = prefs.hasCalibration(),
                    timestampMs = snapshot.timestampMs,
                    isBackground = true,
                )
            }
        }
        service.start()
        pressureService = service
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it; the intent can then
     * be null, and it is not read here.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Stop the sensor first, then cancel the scope, which ends the collection started in
        // onCreate.
        pressureService?.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "pressure_tracking"
        /**
         * Differs from the storm alert's ID, so the two notifications do not replace each other.
         */
        private const val NOTIFICATION_ID = 4244

        /**
         * Uses startForegroundService, which obliges onCreate to call startForeground in time.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PressureTrackingService::class.java))
        }
    }
}
