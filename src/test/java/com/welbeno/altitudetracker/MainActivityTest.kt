/*
 * Drives MainActivity through TestDevice on a fixed 411 × 891 dp screen. One test walks the
 * location-permission flow by answering the activity's own requests. The other changes settings in
 * the dialog and checks that they reach UserPreferences, the orientation sensors and the rendered
 * colors.
 */
package com.welbeno.altitudetracker

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import com.welbeno.altitudetracker.data.ThemeMode
import com.welbeno.altitudetracker.data.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun permissionScreenUntilLocationIsGranted() {
        val activity = TestDevice.launchMain(app, grantLocation = false)
        val root = activity.window.decorView
        assertTrue(TestDevice.texts(root).contains("Standort erlauben"))

        fun answer(vararg results: Int) {
            // The system clears this flag when it answers; the test answers in its place.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
            // The button reads "Standort erlauben" before the first answer and "Erneut fragen"
            // after a denial; whichever is shown gets clicked.
            TestDevice.click(root, TestDevice.texts(root).first { it == "Standort erlauben" || it == "Erneut fragen" })
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
            // Feeds the results straight to the activity, in the order of the requested
            // permissions, in place of the system dialog.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            TestDevice.idleUntil(500) { false }
        }
        // With both permissions denied, the permission screen stays and offers to ask again.
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        assertTrue(TestDevice.texts(root).contains("Erneut fragen"))
        // Coarse alone is enough.
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        val texts = TestDevice.texts(root)
        // Once a permission is granted, the main screen with its settings button and altitude card
        // appears.
        assertTrue(texts.toString(), "cd:Settings" in texts && "Barometrische Höhe" in texts)
    }

    @Test
    fun settingsDialogSavesEachChoice() {
        TestDevice.addSensor(app, Sensor.TYPE_ROTATION_VECTOR)
        val game = TestDevice.addSensor(app, Sensor.TYPE_GAME_ROTATION_VECTOR)
        val activity = TestDevice.launchMain(app)
        val root = activity.window.decorView
        assertTrue(TestDevice.texts(root).contains("Barometrische Höhe"))
        // Sums R, G and B (0 to 765) of one pixel, centered horizontally and 40 px above the
        // bottom, as a rough measure of screen brightness.
        fun brightness() = TestDevice.screenshot(activity).let { it.getPixel(it.width / 2, it.height - 40) }.let { Color.red(it) + Color.green(it) + Color.blue(it) }
        val light = brightness()

        TestDevice.click(root, "Settings")
        TestDevice.idleUntil(300) { false }
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val prefs = UserPreferences.getInstance(app)
        TestDevice.click(dialog, "Dunkel")
        TestDevice.idleUntil(300) { false }
        assertEquals(ThemeMode.DARK, prefs.themeMode.value)

        val sm = shadowOf(app.getSystemService(SensorManager::class.java)!!)
        // True once any listener is registered on the game rotation vector sensor, which must stay
        // unused until indoor mode is on.
        fun onGameSensor() = sm.listeners.any { sm.hasListener(it, game) }
        assertFalse(onGameSensor())
        TestDevice.click(dialog, "Indoor-Modus (relativer Kurs)")
        TestDevice.click(dialog, "Kompass-Debug-Info")
        TestDevice.click(dialog, "Sturmwarnung")
        TestDevice.idleUntil(300) { false }
        // Each click flips one setting: indoor mode and debug info go on, and storm alerts go off
        // from their enabled default.
        assertTrue(prefs.indoorMode.value && prefs.showCompassDebug.value && !prefs.stormAlertEnabled.value)
        assertTrue("indoor mode reaches the orientation service", onGameSensor())

        TestDevice.click(dialog, "Fertig")
        TestDevice.idleUntil(300) { false }
        val dark = brightness()
        // The dark theme must at least halve the sampled brightness.
        assertTrue("light $light, dark $dark", dark < light / 2)
    }
}
