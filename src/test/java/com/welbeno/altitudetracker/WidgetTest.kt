/*
 * Tests the home-screen widget under Robolectric. Each test starts with fresh singletons and a
 * synchronous WorkManager, then writes pressure readings through the repository into the app
 * database. Most tests compose the widget directly with Glance and collect every text from the
 * resulting views. The last test instead binds a real widget id and drives it through the update
 * broadcast and updateAll, polling the main looper until the shown text changes.
 */
package com.welbeno.altitudetracker

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.updateAll
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.model.TrendDirection
import com.welbeno.altitudetracker.model.TrendSeverity
import com.welbeno.altitudetracker.widget.AltitudeWidget
import com.welbeno.altitudetracker.widget.AltitudeWidgetReceiver
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var repo: PressureRepository

    @Before
    fun setUp() {
        // This must come before AppDatabase.getInstance below, so that call builds a database on
        // this test's app instead of returning the one kept from the previous test.
        TestDevice.resetSingletons()
        TestDevice.initWorkManager(app)
        repo = PressureRepository(AppDatabase.getInstance(app).pressureReadingDao())
    }

    /**
     * compose is a suspend call, hence runBlocking. Its RemoteViews are applied to a throwaway
     * FrameLayout parent and then walked for their texts.
     */
    private fun widgetTexts(): List<String> = runBlocking {
        val views = AltitudeWidget().compose(app, size = DpSize(320.dp, 80.dp))
        TestDevice.texts(views.apply(app, FrameLayout(app)))
    }

    @Test
    fun showsAltitudePressureAndTrend() = runBlocking {
        val now = System.currentTimeMillis()
        // These two readings are an hour apart, and 1003.8 minus 1005.2 gives the expected -1.4
        // hPa/3h. The newer 1003.8 is shown as 1004 hPa and its 81.6 as 81m.
        repo.insert(1005.2f, 70f, null, 1013.25f, false, now - 60 * 60_000)
        repo.insert(1003.8f, 81.6f, null, 1013.25f, false, now)
        val texts = widgetTexts()
        assertTrue(texts.toString(), "81m" in texts && "1004 hPa" in texts)
        assertTrue("↓" in texts && "-1.4 hPa/3h" in texts)
    }

    @Test
    fun waitsWithoutReadings() {
        // With an empty database, this one text is the whole widget.
        assertEquals(listOf("Waiting for altitude data…"), widgetTexts())
    }

    @Test
    fun showsSunTimesAtTheLastKnownLocation() = runBlocking {
        repo.insert(1000f, 110f, null, 1013.25f, false)
        // The widget reads the location from a network last-known fix with coarse permission. The
        // expected times come from the same SunCalculator, so this checks placement and HH:mm
        // formatting, not the astronomy.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 48.14; longitude = 11.58; time = System.currentTimeMillis()
        })
        val sun = SunCalculator().calculate(48.14, 11.58, ZonedDateTime.now(ZoneId.systemDefault()))
        val fmt = DateTimeFormatter.ofPattern("HH:mm")
        val texts = widgetTexts()
        assertTrue(texts.toString(), "★ ${sun.sunrise!!.format(fmt)}" in texts && "☆ ${sun.sunset!!.format(fmt)}" in texts)
    }

    @Test
    fun trendColourRules() {
        val widget = AltitudeWidget()
        // Strong and moderate falls get different colours, while STABLE and a null direction share
        // one.
        assertEquals(Color(0xFFB71C1C), widget.trendColor(TrendDirection.FALLING, TrendSeverity.STRONG))
        assertEquals(Color(0xFFE57373), widget.trendColor(TrendDirection.FALLING, TrendSeverity.MODERATE))
        assertEquals(Color(0xFF81C784), widget.trendColor(TrendDirection.RISING, TrendSeverity.STRONG))
        assertEquals(Color(0xFF90A4AE), widget.trendColor(TrendDirection.STABLE, TrendSeverity.SLIGHT))
        assertEquals(Color(0xFF90A4AE), widget.trendColor(null, null))
    }

    @Test
    fun boundWidgetShowsNewReadingAfterUpdateAll() {
        val awm = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, AltitudeWidgetReceiver::class.java)
        // The shadow manager needs an initialLayout to create a view for the widget id.
        val info = AppWidgetProviderInfo().apply {
            this.provider = provider; initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
        }
        shadowOf(awm).addInstalledProvider(info)
        val id = shadowOf(awm).createWidget(AltitudeWidgetReceiver::class.java, info.initialLayout)
        shadowOf(awm).putWidgetInfo(id, info)
        // Sends the update for this id, so the receiver renders it through Glance.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        fun shown() = shadowOf(awm).getViewFor(id)?.let { TestDevice.texts(it) } ?: emptyList()
        // idleUntil returns false on timeout, which fails the assertion.
        assertTrue(TestDevice.idleUntil { "Waiting for altitude data…" in shown() })
        // provideGlance reads its data once per session, and a session lives 45 s: end it now,
        // as its timeout would.
        androidx.work.WorkManager.getInstance(app).cancelAllWork().result.get()
        // Always runs the full 500 ms so the cancellation settles on the main looper.
        TestDevice.idleUntil(500) { false }

        runBlocking {
            repo.insert(990f, 195.4f, null, 1013.25f, false)
            AltitudeWidget().updateAll(app)
        }
        // The inserted 195.4 should appear as 195m once updateAll reaches the bound view.
        assertTrue(shown().toString(), TestDevice.idleUntil { "195m" in shown() })
    }
}
