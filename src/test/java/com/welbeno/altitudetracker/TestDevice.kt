package com.welbeno.altitudetracker

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit

/** The host's part under Robolectric: simulated sensors, GPS fixes and reading the screen. */
object TestDevice {

    /**
     * Robolectric gives each test a fresh app but keeps static fields: drop the singletons that
     * hold the previous test's context.
     */
    fun resetSingletons() {
        for (cls in listOf(com.welbeno.altitudetracker.data.UserPreferences::class.java, com.welbeno.altitudetracker.data.AppDatabase::class.java)) {
            val field = cls.getDeclaredField("INSTANCE").apply { isAccessible = true }
            (field.get(null) as? android.database.sqlite.SQLiteOpenHelper)?.close()
            field.set(null, null)
        }
    }

    /** WorkManager on a synchronous executor; the test driver runs periodic work on demand. */
    fun initWorkManager(ctx: Context) {
        val config = androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build()
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ctx, config)
    }

    /** Fresh singletons, WorkManager, animations off; then MainActivity as the launcher starts it. */
    fun launchMain(app: android.app.Application, grantLocation: Boolean = true): MainActivity {
        resetSingletons()
        initWorkManager(app)
        animationsOff(app)
        if (grantLocation) {
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val launch = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .addCategory(android.content.Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        idleUntil(500) { false }
        return activity
    }

    /** Takes a screenshot of the activity's window (needs GraphicsMode NATIVE). */
    fun screenshot(activity: android.app.Activity): android.graphics.Bitmap {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val root = activity.window.decorView
        val bmp = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
        var result = -1
        android.view.PixelCopy.request(activity.window, bmp, { result = it }, android.os.Handler(android.os.Looper.getMainLooper()))
        idleUntil(5_000) { result != -1 }
        check(result == android.view.PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        return bmp
    }

    /** Creates the manifest's content providers, as the phone's system does at app start. */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.welbeno.altitudetracker.androidx-startup")
    }

    /**
     * The device's animator duration scale set to 0 (animations off): page 3's endless animation
     * then stands still, else Robolectric's paused main looper never becomes idle on that page.
     */
    fun animationsOff(ctx: Context) {
        android.provider.Settings.Global.putFloat(ctx.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    fun addSensor(ctx: Context, type: Int): Sensor {
        val sm = ctx.getSystemService(SensorManager::class.java)!!
        sm.getDefaultSensor(type)?.let { return it }
        val sensor = ShadowSensor.newInstance(type)
        shadowOf(sm).addSensor(sensor)
        return sensor
    }

    fun sendSensor(ctx: Context, type: Int, vararg values: Float) {
        val sm = ctx.getSystemService(SensorManager::class.java)!!
        val event = SensorEventBuilder.newBuilder(sm.getDefaultSensor(type)!!, values)
            .setTimestamp(android.os.SystemClock.elapsedRealtimeNanos()).build()
        shadowOf(sm).sendSensorEventToListeners(event)
    }

    fun gpsFix(ctx: Context, lat: Double, lon: Double, altitude: Double?): Location {
        val lm = ctx.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            altitude?.let { this.altitude = it }
        }
        shadowOf(lm).simulateLocation(loc)
        return loc
    }

    /** Runs the main looper (and so simulated time) until [done] or the timeout passes. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    fun texts(view: View, out: MutableList<String> = mutableListOf()): MutableList<String> {
        if (view is RootForTest) semanticsTexts(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is TextView) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun semanticsTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "cd:$it" }
        node.children.forEach { semanticsTexts(it, out) }
    }

    /** Finds the first semantics node (depth first) that matches. */
    fun findNode(view: View, match: (SemanticsNode) -> Boolean): SemanticsNode? {
        if (view is RootForTest) find(view.semanticsOwner.unmergedRootSemanticsNode, match)?.let { return it }
        if (view is ViewGroup) for (i in 0 until view.childCount) findNode(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun find(node: SemanticsNode, match: (SemanticsNode) -> Boolean): SemanticsNode? =
        if (match(node)) node else node.children.firstNotNullOfOrNull { find(it, match) }

    /** Clicks the node whose own text or content description is [label]. */
    fun click(view: View, label: String) {
        val node = findNode(view) { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
        } ?: error("no node '$label' in ${texts(view)}")
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: error("'$label' is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Scrolls the main pager to [page], as a swipe would. */
    fun showPage(view: View, page: Int) {
        val pager = findNode(view) { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            ?: error("no pager")
        pager.config[SemanticsActions.ScrollToIndex].action!!.invoke(page)
    }
}
