/*
 * Checks the background measurement paths under Robolectric: the scheduled MeasurementWorker, the
 * watchdog broadcast receiver and PressureTrackingService. Each test starts from reset singletons
 * and a test WorkManager and fakes a barometer through TestDevice. It then reads what landed in
 * PressureRepository or in the shadow notification, alarm and service records. Worker runs go
 * through runWorker, which lets the worker wait on the sensor while the test pumps the looper and
 * sends the event.
 */
package com.welbeno.altitudetracker

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.welbeno.altitudetracker.background.MeasurementScheduler
import com.welbeno.altitudetracker.background.MeasurementWorker
import com.welbeno.altitudetracker.background.PressureTrackingService
import com.welbeno.altitudetracker.background.PressureTrackingWatchdog
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.data.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var repo: PressureRepository
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java)!!)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    @Before
    fun setUp() {
        // Runs before AppDatabase.getInstance below, so each test's repository is built on the
        // instance in place after the reset.
        TestDevice.resetSingletons()
        TestDevice.initWorkManager(app)
        repo = PressureRepository(AppDatabase.getInstance(app).pressureReadingDao())
    }

    /**
     * 720 hours is 30 days, wide enough that the 8-day-old reading from the storm test would still
     * show up if cleanup had not removed it.
     */
    private fun stored() = runBlocking { repo.getLastHours(24 * 30) }

    /** Runs the worker; sends [hpa] from the barometer once it listens. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    private fun runWorker(hpa: Float?): ListenableWorker.Result {
        val worker = TestListenableWorkerBuilder<MeasurementWorker>(app).build()
        // doWork runs on Dispatchers.Default rather than the test thread, because the test thread
        // must keep idling the looper and sending the sensor event while the worker waits.
        val result = GlobalScope.async(Dispatchers.Default) { worker.doWork() }
        if (hpa != null) {
            // The event is only sent once the worker has registered a listener; sent earlier, it
            // would reach no one.
            assertTrue(TestDevice.idleUntil { sensors.listeners.isNotEmpty() })
            TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, hpa)
        }
        // The long limit gives a run that never gets an event time to give up on its own and
        // return.
        assertTrue(TestDevice.idleUntil(15_000) { result.isCompleted })
        return result.getCompleted()
    }

    @Test
    fun scheduledWorkStoresOneBackgroundReading() {
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        MeasurementScheduler.schedule(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("altitude_tracker_measurement").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The test driver releases both the constraints and the period delay, so the periodic work
        // runs now instead of after its interval.
        driver.setAllConstraintsMet(id)
        driver.setPeriodDelayMet(id)
        assertTrue(TestDevice.idleUntil { sensors.listeners.isNotEmpty() })
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 1000f)
        assertTrue(TestDevice.idleUntil { stored().isNotEmpty() })
        val reading = stored().single()
        assertTrue(reading.isBackground)
        // 110.9 m matches the barometric formula 44330 × (1 − (1000/1013.25)^(1/5.255)) against
        // standard sea-level pressure.
        assertEquals(110.9f, reading.altitudeMeters, 0.5f)
    }

    @Test
    fun withoutBarometerSucceedsAndStoresNothing() {
        assertEquals(ListenableWorker.Result.success(), runWorker(null))
        assertTrue(stored().isEmpty())
    }

    @Test
    fun withoutSensorEventAsksForRetry() {
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        assertEquals(ListenableWorker.Result.retry(), runWorker(null))
    }

    @Test
    fun strongFallPostsOneStormAlertInSixHours() = runBlocking {
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        val now = System.currentTimeMillis()
        // 12 readings over the last 3 h falling from 1010 to 1007.25 hPa.
        for (i in 0 until 12) repo.insert(1010f - i * 0.25f, 0f, null, 1013.25f, false, now - (175 - i * 15) * 60_000L)
        // This reading is 8 days old, past the 7-day limit, and the worker run must delete it.
        repo.insert(1000f, 0f, null, 1013.25f, false, now - 8 * 24 * 3_600_000L)

        // 1006.5 hPa now against 1010 hPa about 3 h ago is a fall of 3.5 hPa, enough for exactly
        // one alert.
        assertEquals(ListenableWorker.Result.success(), runWorker(1006.5f))
        assertEquals(1, notifications.allNotifications.size)
        assertTrue("older than 7 days is gone", stored().none { it.pressureHpa == 1000f })

        notifications.allNotifications.clear()
        // Clears the shadow's record and cancels the posted notifications, so the next count sees
        // only new posts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker(1006.4f)
        assertEquals("within 6 h", 0, notifications.allNotifications.size)

        // Resetting the last alert time removes the 6-hour guard, so only the disabled setting can
        // block this third alert.
        UserPreferences.getInstance(app).setLastStormAlertAtMs(0)
        UserPreferences.getInstance(app).setStormAlertEnabled(false)
        runWorker(1006.3f)
        assertEquals("storm alerts off", 0, notifications.allNotifications.size)
    }

    @Test
    fun watchdogStartsTrackingAndRearms() {
        // The intent carries the watchdog's tick action; the receiver must both start the tracking
        // service and schedule its next tick as an elapsed-realtime wakeup alarm.
        PressureTrackingWatchdog().onReceive(app, Intent("com.welbeno.altitudetracker.WATCHDOG_TICK"))
        assertEquals(PressureTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm
        assertNotNull(alarm)
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm!!.type)
    }

    @Test
    fun trackingServiceStoresBackgroundReadings() {
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        val controller = Robolectric.buildService(PressureTrackingService::class.java).create()
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 980f)
        assertTrue(TestDevice.idleUntil { stored().isNotEmpty() })
        assertTrue(stored().single().isBackground)
        controller.destroy()
        // Destroying the service must unregister its barometer listener.
        assertTrue("sensor stopped", sensors.listeners.isEmpty())
    }
}
