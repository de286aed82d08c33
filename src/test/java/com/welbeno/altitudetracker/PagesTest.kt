/*
 * Checks the three pager pages and the helpers behind them. running() launches MainActivity with a
 * barometer at 955 hPa and a Berlin GPS fix without altitude, then advances the looper past a
 * minute. The page tests then read the rendered texts through TestDevice. The other tests call
 * SunCalculator, MoonCalculator, LocationLookup and OrientationService directly with fixed inputs.
 */
package com.welbeno.altitudetracker

import android.app.Application
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.view.Display
import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.data.LocationLookup
import com.welbeno.altitudetracker.sensor.OrientationService
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.shredzone.commons.suncalc.MoonPhase
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PagesTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** The app with a barometer at 955 hPa, a rotation vector sensor and a fix in Berlin. */
    private fun running(): MainActivity {
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        TestDevice.addSensor(app, Sensor.TYPE_ROTATION_VECTOR)
        val activity = TestDevice.launchMain(app)
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, 955f)
        TestDevice.gpsFix(app, 52.52, 13.40, null)
        // 61 s of looper time lets any once-a-minute update run at least once before the pages are
        // read.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        TestDevice.idleUntil(500) { false }
        return activity
    }

    @Test
    fun livePageShowsAltitudeTrendAndHeading() {
        val root = running().window.decorView
        // Yaw of 90° to the east as a rotation vector quaternion.
        TestDevice.sendSensor(app, Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, -0.7071f, 0.7071f)
        TestDevice.idleUntil(300) { false }
        val texts = TestDevice.texts(root)
        // The fix passes no altitude, so 955 hPa is read against 1013.25 hPa: 44330 × (1 −
        // (955/1013.25)^(1/5.255)) ≈ 496.7, shown as 497 m.
        assertTrue(texts.toString(), "497 m" in texts)
        // Only one pressure reading exists, so the trend still reports that it is collecting data.
        assertTrue("Sammle Daten…" in texts)
        // The heading is true north: the magnetic 90° plus Berlin's declination.
        val declination = GeomagneticField(52.52f, 13.40f, 0f, System.currentTimeMillis()).declination
        assertTrue(texts.toString(), "${(90 + declination).roundToInt()}° O" in texts)
    }

    @Test
    fun comparePageShowsCountryPeakAndDome() {
        val root = running().window.decorView
        // Page index 1 is the second page; its comparison section opens only after its header is
        // clicked.
        TestDevice.showPage(root, 1)
        TestDevice.idleUntil(300) { false }
        TestDevice.click(root, "Höhenvergleich")
        TestDevice.idleUntil(500) { false }
        val texts = TestDevice.texts(root)
        assertTrue(texts.toString(), texts.any { "Zugspitze" in it })
        assertTrue(texts.any { "Deutschland" in it })
        assertTrue("Himmelskuppel" in texts)
    }

    @Test
    fun skyPageShowsSunTimesAndMoonPhase() {
        val root = running().window.decorView
        TestDevice.showPage(root, 2)
        TestDevice.idleUntil(300) { false }
        val now = ZonedDateTime.now(ZoneId.systemDefault())
        // The expected times come from SunCalculator and MoonCalculator themselves, so this checks
        // what the page shows and its HH:mm format rather than the astronomy.
        val sun = SunCalculator().calculate(52.52, 13.40, now)
        val moon = MoonCalculator().calculate(52.52, 13.40, now)
        val fmt = DateTimeFormatter.ofPattern("HH:mm")
        val texts = TestDevice.texts(root)
        assertTrue(texts.toString(), sun.sunrise!!.format(fmt) in texts && sun.sunset!!.format(fmt) in texts)
        assertTrue(MoonCalculator().phaseName(moon.phase) in texts)
    }

    @Test
    fun sunTimesForAFixedPlaceAndDate() {
        // Munich, 21 June 2026: sunrise about 05:13, sunset about 21:17 local time.
        val sun = SunCalculator().calculate(48.14, 11.58, ZonedDateTime.of(2026, 6, 21, 12, 0, 0, 0, ZoneId.of("Europe/Berlin")))
        // In minutes since midnight the targets are 313 and 1277, each allowed ±3 minutes.
        assertEquals(5 * 60 + 13.0, sun.sunrise!!.let { it.hour * 60 + it.minute }.toDouble(), 3.0)
        assertEquals(21 * 60 + 17.0, sun.sunset!!.let { it.hour * 60 + it.minute }.toDouble(), 3.0)
    }

    @Test
    fun moonAgeStartsAgainAtNewMoon() {
        val newMoon = MoonPhase.compute().on(ZonedDateTime.of(2026, 12, 1, 0, 0, 0, 0, ZoneId.of("Europe/Berlin")))
            .phase(MoonPhase.Phase.NEW_MOON).execute().time
        // Three hours after the new moon found by suncalc is 3/24 = 0.125 days of moon age.
        assertEquals(0.125, MoonCalculator().calculate(52.52, 13.40, newMoon.plusHours(3)).moonAgeDays, 0.01)
    }

    @Test
    fun lookupPicksTheSmallestContainingBox() {
        LocationLookup.init(app)
        // Liechtenstein lies inside the boxes of Austria and Switzerland too.
        assertEquals("LI", LocationLookup.lookup(47.16, 9.55)!!.country.iso2)
        assertEquals("DE", LocationLookup.lookup(52.52, 13.40)!!.country.iso2)
        assertEquals("Elbrus", LocationLookup.lookup(52.52, 13.40)!!.continentPeak.name)
        // No box contains this point in the open Atlantic, so the lookup returns null.
        assertNull(LocationLookup.lookup(0.0, -30.0))
    }

    @Test
    fun compassRules() {
        TestDevice.addSensor(app, Sensor.TYPE_ACCELEROMETER)
        val magnet = TestDevice.addSensor(app, Sensor.TYPE_MAGNETIC_FIELD)
        val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        val service = OrientationService(app.createDisplayContext(display))
        service.start()
        // Two all-zero magnetic readings in a row are tolerated; the third marks the sensor
        // blocked.
        repeat(2) { TestDevice.sendSensor(app, Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 0f) }
        assertFalse(service.isSensorBlocked.value)
        TestDevice.sendSensor(app, Sensor.TYPE_MAGNETIC_FIELD, 0f, 0f, 0f)
        assertTrue(service.isSensorBlocked.value)

        // Low magnetometer accuracy asks for calibration and high accuracy clears it, except in
        // indoor mode, where low accuracy is ignored.
        service.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        assertTrue(service.needsCalibration.value)
        service.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        assertFalse(service.needsCalibration.value)
        service.setIndoorMode(true)
        service.onAccuracyChanged(magnet, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        assertFalse(service.needsCalibration.value)
        service.setIndoorMode(false)

        // Flat device, magnetic field to the north-west (350°) then the north-east (10°): the
        // filter takes the short way across 0/360, 350 + 0.15 × 20 = 353.
        fun heading(deg: Double) {
            val a = Math.toRadians(deg)
            // Builds a horizontal field of strength 20 at the given angle clockwise from the
            // device's y axis, plus a downward part; gravity along +z means the device lies flat,
            // face up.
            TestDevice.sendSensor(app, Sensor.TYPE_MAGNETIC_FIELD, (-20 * kotlin.math.sin(a)).toFloat(), (20 * kotlin.math.cos(a)).toFloat(), -40f)
            TestDevice.sendSensor(app, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        }
        heading(350.0)
        // The first heading is taken as is, without smoothing.
        assertEquals(350, service.azimuthDegrees.value.roundToInt())
        heading(10.0)
        assertEquals(353, service.azimuthDegrees.value.roundToInt())
    }
}
