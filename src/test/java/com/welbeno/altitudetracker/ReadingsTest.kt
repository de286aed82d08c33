/*
 * Tests pressure readings from sensor to storage and trend. AltitudeViewModel, fed by
 * PressureService and NativeLocationProvider, stores readings, yields the day's min and max and
 * applies GPS calibration. PressureRepository resets the daily range and cleans out old rows,
 * PressureService flags a blocked barometer, and PressureHistoryBuffer derives the trend deltas.
 * The view model runs in a main-thread scope that is cancelled after each test.
 */
package com.welbeno.altitudetracker

import android.app.Application
import android.hardware.Sensor
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.model.TrendDirection
import com.welbeno.altitudetracker.model.TrendSeverity
import com.welbeno.altitudetracker.sensor.NativeLocationProvider
import com.welbeno.altitudetracker.sensor.PressureHistoryBuffer
import com.welbeno.altitudetracker.sensor.PressureService
import com.welbeno.altitudetracker.viewmodel.AltitudeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadingsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest, and Main.immediate runs the
     * view model's collectors on the looper the test idles.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var repo: PressureRepository

    @Before
    fun setUp() {
        TestDevice.resetSingletons()
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        repo = PressureRepository(AppDatabase.getInstance(app).pressureReadingDao())
    }

    @After
    fun tearDown() = scope.cancel()

    private fun startViewModel(service: PressureService = PressureService(app)): AltitudeViewModel {
        val vm = AltitudeViewModel(NativeLocationProvider(app), service, repo, UserPreferences.getInstance(app), app)
        // Idling for a second lets the view model get going before the test sends sensor events.
        vm.start(scope)
        TestDevice.idleUntil(1_000) { false }
        return vm
    }

    @Test
    fun pressureEventIsStoredAndGivesMinMax() = runBlocking {
        startViewModel()
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 1000f)
        // runBlocking is needed inside the condition because getLastHours is a suspend call and
        // the condition is a plain lambda.
        assertTrue(TestDevice.idleUntil { runBlocking { repo.getLastHours(24) }.size == 1 })
        val stored = repo.observeLastHours(24).first().single()
        assertEquals(1000f, stored.pressureHpa)
        assertEquals(110.9f, stored.altitudeMeters, 0.5f)
        assertFalse(stored.isBackground)
        // With a single reading today, both the minimum and the maximum equal its altitude.
        assertEquals(stored.altitudeMeters, repo.observeMinAltitudeToday().first())
        assertEquals(stored.altitudeMeters, repo.observeMaxAltitudeToday().first())
    }

    @Test
    fun gpsFixCalibratesAndNextStartRestoresIt() {
        startViewModel()
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 950f)
        TestDevice.idleUntil(500) { false }
        TestDevice.gpsFix(app, 47.0, 11.0, 500.0)
        val prefs = UserPreferences.getInstance(app)
        // Waits for the fix to become a stored calibration; 950 hPa at 500 m gives 950 / 0.9421 ≈
        // 1008.4 hPa.
        assertTrue(TestDevice.idleUntil { prefs.hasCalibration() })
        // P0 = 950 / (1 - 500/44330)^5.255
        assertEquals(1008.0f, prefs.calibratedSeaLevelPressure, 0.5f)

        val next = PressureService(app)
        startViewModel(next)
        // A new service started through the view model takes the stored sea-level pressure instead
        // of the standard value.
        assertEquals(prefs.calibratedSeaLevelPressure, next.seaLevelPressure)
    }

    @Test
    fun resetTodayRestartsMinMaxButKeepsReadings() = runBlocking {
        val now = System.currentTimeMillis()
        repo.insert(950f, 500f, null, 1013.25f, false, now - 60_000)
        repo.insert(950f, 520f, null, 1013.25f, false, now - 30_000)
        assertEquals(500f, repo.observeMinAltitudeToday().first())
        repo.resetToday()
        // After the reset the day's range is empty, yet the earlier rows are still stored.
        assertNull(repo.observeMaxAltitudeToday().first())
        repo.insert(950f, 530f, null, 1013.25f, false)
        // Only readings after the reset count, so the minimum is 530, not the earlier 500.
        assertEquals(530f, repo.observeMinAltitudeToday().first())
        // The insert without a timestamp counts as now, so all three rows lie within the last
        // hour.
        assertEquals(3, repo.getLastHours(1).size)
    }

    @Test
    fun cleanupDropsReadingsOlderThanSevenDays() = runBlocking {
        val day = 24 * 3_600_000L
        val now = System.currentTimeMillis()
        repo.insert(950f, 500f, null, 1013.25f, false, now - 8 * day)
        repo.insert(950f, 500f, null, 1013.25f, false, now - 6 * day)
        repo.cleanupOldEntries(days = 7)
        // Only the 6-day-old row survives a 7-day cleanup.
        assertEquals(listOf(now - 6 * day), repo.getLastHours(24 * 8).map { it.timestampMs })
    }

    @Test
    fun threeZeroReadingsMarkTheBarometerBlocked() {
        val service = PressureService(app)
        service.start()
        // Two zero readings leave the flag off; the third sets it, and the 990 hPa reading clears
        // it again.
        repeat(2) { TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 0f) }
        assertFalse(service.isSensorBlocked.value)
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 0f)
        assertTrue(service.isSensorBlocked.value)
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 990f)
        assertFalse(service.isSensorBlocked.value)
    }

    private fun trend(vararg points: Pair<Long, Float>) =
        PressureHistoryBuffer().apply { points.forEach { (minute, hpa) -> add(hpa, minute * 60_000) } }.calculateTrend()

    @Test
    fun historyBufferRules() {
        // Under 50 % coverage of either window: no delta, still collecting.
        assertEquals(TrendSeverity.NONE, trend(0L to 1000f, 20L to 999f).severity)
        // 1 h window: thresholds 0.5 / 1 / 3 hPa.
        assertEquals(TrendDirection.STABLE, trend(0L to 1000f, 60L to 1000.4f).direction)
        // −0.8 hPa in 1 h lies between 0.5 and 1, so it is a slight fall; likewise +2 is moderate,
        // −3 reaches strong and +0.4 stays stable.
        trend(0L to 1000f, 60L to 999.2f).let {
            assertEquals(TrendDirection.FALLING, it.direction); assertEquals(TrendSeverity.SLIGHT, it.severity)
        }
        assertEquals(TrendSeverity.MODERATE, trend(0L to 1000f, 60L to 1002f).severity)
        assertEquals(TrendSeverity.STRONG, trend(0L to 1000f, 60L to 997f).severity)
        // No entry within 10 % of the window's start: no delta.
        assertNull(trend(0L to 1000f, 30L to 1002f, 100L to 1003f).delta1h)
        // 3 h preferred over 1 h.
        trend(0L to 1000f, 120L to 1003f, 180L to 1003.2f).let {
            // The 3-hour delta is 1003.2 − 1000 = 3.2; the 1-hour delta of 1003.2 − 1003 = 0.2
            // alone would be stable, so the strong rising result comes from the 3-hour window.
            assertEquals(3.2f, it.delta3h!!, 0.01f)
            assertEquals(0.2f, it.delta1h!!, 0.01f)
            assertEquals(TrendSeverity.STRONG, it.severity)
            assertEquals(TrendDirection.RISING, it.direction)
        }
    }
}
