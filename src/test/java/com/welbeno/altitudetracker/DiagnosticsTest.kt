/*
 * Tests the diagnostics feature end to end. DiagnosticsCollector builds a snapshot from stored
 * readings, and the snapshot serializes to JSON. DiagnosticsExporter zips that JSON with the log
 * and a CSV, and DiagLog rotates its file. DiagnosticsActivity shows the snapshot, shares the zip
 * and clears the log. Before each test, setUp resets singletons and points DiagLog at a fresh
 * directory.
 */
package com.welbeno.altitudetracker

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.diagnostic.DiagLog
import com.welbeno.altitudetracker.diagnostic.DiagnosticsCollector
import com.welbeno.altitudetracker.diagnostic.DiagnosticsExporter
import com.welbeno.altitudetracker.ui.diagnostic.DiagnosticsActivity
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DiagnosticsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestDevice.resetSingletons()
        TestDevice.initWorkManager(app)
        DiagLog.initForTest(File(app.filesDir, "diag").apply { mkdirs() })
    }

    /**
     * Stores five readings at 30 h, 10 h, 120 min, 61 min and 30 s ago; the last three fall within
     * 3 h, and two of those are flagged background.
     */
    private fun storeReadings() = runBlocking {
        val repo = PressureRepository(AppDatabase.getInstance(app).pressureReadingDao())
        val now = System.currentTimeMillis()
        fun ago(minutes: Double) = now - (minutes * 60_000).toLong()
        repo.insert(1000f, 110f, null, 1013.25f, false, ago(30.0 * 60), isBackground = false)
        repo.insert(1000f, 110f, null, 1013.25f, false, ago(10.0 * 60), isBackground = false)
        repo.insert(1000f, 110f, null, 1013.25f, false, ago(120.0), isBackground = true)
        repo.insert(1000.5f, 106f, null, 1013.25f, false, ago(61.0), isBackground = true)
        repo.insert(1002f, 94f, null, 1013.25f, false, ago(0.5), isBackground = false)
    }

    @Test
    fun snapshotCountsReadingsAndReconstructsTrend() = runBlocking {
        storeReadings()
        val p = DiagnosticsCollector.collect(app).pressure
        // From those ages: 5 in total, 4 within 24 h, 3 within 3 h and only the 30-second one
        // within 1 h; inside 3 h there is one foreground reading against two background ones.
        assertEquals(listOf(5, 4, 3, 1, 1, 2), listOf(p.dbTotalReadings, p.dbLast24hCount, p.dbLast3hCount,
            p.dbLast1hCount, p.dbLast3hForegroundCount, p.dbLast3hBackgroundCount))
        assertEquals("RISING", p.trendDirection)
        assertEquals("MODERATE", p.trendSeverity)
        // 1002 now minus 1000.5 from 61 minutes ago gives +1.5 hPa, which lies between the 1 and 3
        // hPa bounds for a moderate 1-hour rise.
        assertEquals(1.5f, p.trendDelta1h!!, 0.01f)
        // There is no 3-hour delta, because the oldest reading inside that window is 120 minutes
        // old, far from the window's start.
        assertEquals(null, p.trendDelta3h)
    }

    @Test
    fun jsonKeepsEveryKeyAndZipHoldsThreeEntries() = runBlocking {
        storeReadings()
        val snapshot = DiagnosticsCollector.collect(app)
        val json = JSONObject(snapshot.toJson())
        assertTrue(json.getJSONObject("location").isNull("latestProvider"))
        assertTrue(json.getJSONObject("pressure").isNull("trendDelta3h"))
        assertTrue(json.getJSONObject("worker").has("nextScheduleAgeMs"))
        // Four entries: every reading except the 30-hour-old one.
        assertEquals(4, json.getJSONArray("recentReadings").length())

        val zip = ZipFile(DiagnosticsExporter.buildZip(app, snapshot))
        assertEquals(setOf("snapshot.json", "diag.log", "readings.csv"), zip.entries().toList().map { it.name }.toSet())
        val csv = zip.getInputStream(zip.getEntry("readings.csv")).reader().readLines()
        assertEquals("timestampMs,pressureHpa,altitudeMeters,isBackground", csv[0])
        assertEquals(5, csv.size)
        // The CSV holds a header plus four rows, oldest first, so the last row is the newest
        // reading, with pressure to three decimals and altitude to two.
        assertTrue(csv[4], csv[4].endsWith(",1002.000,94.00,false"))
    }

    @Test
    fun logRotatesAndReadsOldestFirst() {
        // A 300-byte limit forces rotation well before 20 lines are written.
        DiagLog.initForTest(File(app.filesDir, "rot").apply { mkdirs() }, maxBytesOverride = 300)
        for (i in 1..20) DiagLog.log(DiagLog.Category.SYSTEM, "t", "line $i")
        val lines = DiagLog.readAll().lines().filter { it.isNotBlank() }
        assertTrue(lines.size < 20)
        val numbers = lines.map { it.substringAfterLast("line ").toInt() }
        // Lines come back in write order across the rotated files, and the newest line survives.
        assertEquals(numbers.sorted(), numbers)
        assertEquals(20, numbers.last())
    }

    @Test
    fun screenShowsSnapshotExportsAndClearsLog() {
        storeReadings()
        DiagLog.log(DiagLog.Category.SYSTEM, "test", "before clear")
        TestDevice.animationsOff(app)
        val root = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get().window.decorView
        // Waits for the snapshot to render; the section titles are then checked against the
        // screen's German labels.
        assertTrue(TestDevice.idleUntil { "App" in TestDevice.texts(root) })
        val texts = TestDevice.texts(root)
        for (title in listOf("Gerät", "Drucktrend — DB-Stand", "Kompass", "Background-Worker")) {
            assertTrue(texts.toString(), title in texts)
        }

        TestDevice.click(root, "Als JSON exportieren…")
        assertTrue(TestDevice.idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent, whose stream is a content URI under the app's
        // FileProvider authority pointing at the exported zip.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.welbeno.altitudetracker.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(".zip"))

        TestDevice.click(root, "Log löschen")
        // Clearing leaves exactly one line, which records the clear itself; the line logged before
        // it is gone.
        val log = DiagLog.readAll().lines().filter { it.isNotBlank() }
        assertEquals(1, log.size)
        assertTrue(log[0].endsWith("cleared"))
    }
}
