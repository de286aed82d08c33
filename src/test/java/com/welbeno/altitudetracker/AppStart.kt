package com.welbeno.altitudetracker

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start under Robolectric (the README's start command; not part of the test run). It does the
 * launcher's part: creates the manifest's providers, grants location, gives the device a barometer
 * and a GPS fix, launches MainActivity with the MAIN/LAUNCHER intent, lets simulated time pass and
 * writes a screenshot of each pager page to target/screens/.
 * Values: -Dsim.pressure=hPa -Dsim.lat= -Dsim.lon= -Dsim.gpsAltitude=m
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {

    @Test
    fun start() {
        val pressure = System.getProperty("sim.pressure", "955.0").toFloat()
        val lat = System.getProperty("sim.lat", "47.42").toDouble()
        val lon = System.getProperty("sim.lon", "10.98").toDouble()
        val gpsAltitude = System.getProperty("sim.gpsAltitude", "720").toDouble()

        val app: Application = RuntimeEnvironment.getApplication()
        TestDevice.startProviders()
        TestDevice.animationsOff(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        TestDevice.addSensor(app, Sensor.TYPE_PRESSURE)
        TestDevice.addSensor(app, Sensor.TYPE_ROTATION_VECTOR)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, pressure)
        TestDevice.sendSensor(app, Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, -0.3827f, 0.9239f)
        TestDevice.idleUntil(1_000) { false }
        // The GPS fix calibrates the barometer against the GPS altitude.
        TestDevice.gpsFix(app, lat, lon, gpsAltitude)
        TestDevice.idleUntil(1_000) { false }
        // The app keeps a reading every 30 s of wall-clock time: wait for the second one.
        Thread.sleep(31_000)
        TestDevice.sendSensor(app, Sensor.TYPE_PRESSURE, pressure)
        // The sun and moon loop runs once a minute.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        TestDevice.idleUntil(2_000) { false }

        val dir = File("target/screens").apply { mkdirs() }
        val root = activity.window.decorView
        for (page in 0..2) {
            TestDevice.showPage(root, page)
            TestDevice.idleUntil(500) { false }
            println("page ${page + 1}: " + TestDevice.texts(root))
            val bmp = TestDevice.screenshot(activity)
            File(dir, "page${page + 1}.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screens written to ${dir.absolutePath}")
    }
}
