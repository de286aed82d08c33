/*
 * Takes one barometer reading, converts it to altitude against the stored sea-level reference,
 * saves it, prunes old rows, may post a storm notification, then refreshes every AltitudeWidget.
 * readOncePressure turns the sensor callback into a suspending call capped at five seconds: a
 * timeout asks for a retry, while a missing sensor or a zero reading ends the run as success.
 * checkStormAlert rebuilds a trend from three hours of stored readings and saves the alert time to
 * rate-limit repeats.
 */
package com.welbeno.altitudetracker.background

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.model.TrendDirection
import com.welbeno.altitudetracker.model.TrendSeverity
import com.welbeno.altitudetracker.sensor.PressureHistoryBuffer
import com.welbeno.altitudetracker.widget.AltitudeWidget
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

class MeasurementWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val sensorManager = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
            ?: return Result.success()

        // If no sensor event arrives within 5,000 ms, the null result makes WorkManager retry this
        // run later.
        val pressureHpa = withTimeoutOrNull(5_000L) {
            readOncePressure(sensorManager, pressureSensor)
        } ?: return Result.retry()

        // A zero value comes from readOncePressure when the listener could not be registered, so
        // such runs store nothing.
        if (pressureHpa <= 0f) return Result.success()

        val prefs = UserPreferences.getInstance(applicationContext)
        val seaLevelRef = prefs.calibratedSeaLevelPressure
        val altitudeM = SensorManager.getAltitude(seaLevelRef, pressureHpa)

        val db = AppDatabase.getInstance(applicationContext)
        val repo = PressureRepository(db.pressureReadingDao())

        repo.insert(
            pressureHpa = pressureHpa,
            altitudeBaroMeters = altitudeM,
            altitudeGpsMeters = null,
            seaLevelPressure = seaLevelRef,
            isCalibrated = prefs.hasCalibration(),
            isBackground = true
        )

        // Pruning uses a seven-day window and runs once after each stored reading.
        repo.cleanupOldEntries(days = 7)

        checkStormAlert(repo, prefs)

        AltitudeWidget().updateAll(applicationContext)

        return Result.success()
    }

    private suspend fun checkStormAlert(repo: PressureRepository, prefs: UserPreferences) {
        if (!prefs.isStormAlertEnabled()) return
        val now = System.currentTimeMillis()
        val lastAlert = prefs.getLastStormAlertAtMs()
        // A stored time of 0 means no alert has been sent yet. Otherwise the next alert waits six
        // hours, so an alert at 02:00 blocks runs until 08:00.
        if (lastAlert > 0 && now - lastAlert < STORM_RATE_LIMIT_MS) return

        val recentReadings = repo.getLastHours(3)
        // Background runs alone give about 12 readings in three hours, and fewer than 10 counts as
        // too sparse for a trend.
        if (recentReadings.size < 10) return

        val buffer = PressureHistoryBuffer()
        for (reading in recentReadings) {
            buffer.add(reading.pressureHpa, reading.timestampMs)
        }
        val trend = buffer.calculateTrend()
        // Without a three-hour delta there is no value to put in the notification, so no alert is
        // raised.
        val delta = trend.delta3h ?: return
        val isStormCondition = trend.severity == TrendSeverity.STRONG &&
                trend.direction == TrendDirection.FALLING
        if (!isStormCondition) return

        StormAlertNotification.show(applicationContext, delta)
        // The timestamp is saved only after the notification is shown, and it starts the six-hour
        // window checked above.
        prefs.setLastStormAlertAtMs(now)
    }

    private suspend fun readOncePressure(
        sensorManager: SensorManager,
        sensor: Sensor
    ): Float = suspendCancellableCoroutine { cont ->
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                if (event.sensor.type == Sensor.TYPE_PRESSURE) {
                    val hPa = event.values[0]
                    // Unregistering on the first event keeps later sensor events from reaching a
                    // continuation that has already resumed.
                    sensorManager.unregisterListener(this)
                    if (cont.isActive) cont.resume(hPa)
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        val registered = sensorManager.registerListener(
            listener, sensor, SensorManager.SENSOR_DELAY_NORMAL
        )
        if (!registered) {
            if (cont.isActive) cont.resume(0f)
        } else {
            // Cancellation, including the five-second timeout, removes the listener when no event
            // has arrived.
            cont.invokeOnCancellation { sensorManager.unregisterListener(listener) }
        }
    }

    companion object {
        private const val STORM_RATE_LIMIT_MS = 6 * 60 * 60 * 1000L
    }
}
