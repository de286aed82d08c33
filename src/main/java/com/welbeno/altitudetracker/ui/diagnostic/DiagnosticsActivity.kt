/*
 * Shows a live diagnostics page: the activity applies the stored theme and hosts a Compose screen
 * that collects a DiagnosticsSnapshot and the DiagLog text again every REFRESH_INTERVAL_MS while
 * the screen is at least STARTED. Both values live in remembered Compose state, so each refresh
 * recomposes the sections. The screen can hand the current snapshot to DiagnosticsExporter or
 * clear the log. Private helpers build titled cards, key/value rows and short German age, offset
 * and pressure-delta texts from raw millisecond and hPa values.
 */
package com.welbeno.altitudetracker.ui.diagnostic

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.diagnostic.DiagLog
import com.welbeno.altitudetracker.diagnostic.DiagnosticsCollector
import com.welbeno.altitudetracker.diagnostic.DiagnosticsExporter
import com.welbeno.altitudetracker.diagnostic.DiagnosticsSnapshot
import com.welbeno.altitudetracker.diagnostic.TimeFormats
import com.welbeno.altitudetracker.ui.theme.AltitudeTrackerTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

/** Shows [DiagnosticsScreen] in the app theme; back closes it. */
class DiagnosticsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DiagLog is initialised with the application context before setContent, so the screen's
        // first readAll already runs against an initialised log.
        DiagLog.init(applicationContext)
        val themeMode = UserPreferences.getInstance(this).themeMode
        setContent {
            // themeMode is collected as state, so a theme change made elsewhere recomposes this
            // screen without restarting the activity.
            val mode by themeMode.collectAsState()
            AltitudeTrackerTheme(themeMode = mode) {
                DiagnosticsScreen(onBack = { finish() })
            }
        }
    }
}

/**
 * View of the diagnostic state and the recent log. Both are refreshed
 * while the screen is at least STARTED; the snapshot can be exported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Null means no collect has finished yet; the body shows a placeholder and the export button
    // stays disabled until the first snapshot arrives.
    var snapshot by remember { mutableStateOf<DiagnosticsSnapshot?>(null) }
    var logText by remember { mutableStateOf("") }
    var isExporting by remember { mutableStateOf(false) }

    // repeatOnLifecycle cancels the loop when the owner drops below STARTED and starts it again on
    // return, so a screen coming back from the background collects at once instead of waiting out
    // the old delay.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The collector and the log are read in the same pass, so the snapshot and the log
                // text on screen come from the same tick.
                snapshot = DiagnosticsCollector.collect(context)
                logText = DiagLog.readAll()
                delay(REFRESH_INTERVAL_MS)
            }
        }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Diagnose") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )
        },
    ) { innerPadding ->
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .verticalScroll(scroll)
                .padding(16.dp),
        ) {
            // The delegated var is copied into a local val so the null check can smart-cast it.
            val snap = snapshot
            if (snap == null) {
                Text(
                    "Sammle Diagnose…",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                SnapshotSections(snap)
            }

            Spacer(Modifier.height(16.dp))
            Section("Log (letzte Ereignisse)") {
                if (logText.isEmpty()) {
                    Text("(noch keine Log-Einträge)")
                } else {
                    Text(
                        logText,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Button(
                    onClick = {
                        val toExport = snapshot ?: return@Button
                        isExporting = true
                        scope.launch {
                            // The finally block resets the flag even if the export throws or the
                            // coroutine is cancelled because the screen leaves composition, so the
                            // button cannot stay stuck on "Exportiere…".
                            try {
                                DiagnosticsExporter.exportAndShare(context, toExport)
                            } finally {
                                isExporting = false
                            }
                        }
                    },
                    enabled = snapshot != null && !isExporting,
                ) {
                    Text(if (isExporting) "Exportiere…" else "Als JSON exportieren…")
                }
                // The local text is emptied at once, so the cleared log is visible without waiting
                // up to 30 s for the next refresh.
                OutlinedButton(onClick = { DiagLog.clear(); logText = "" }) {
                    Text("Log löschen")
                }
            }
        }
    }
}

@Composable
private fun SnapshotSections(snap: DiagnosticsSnapshot) {
    Text(
        "Erfasst: ${TimeFormats.formatDisplayTs(snap.capturedAtMs)}",
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(Modifier.height(12.dp))

    Section("App") {
        KeyVal("Version", "${snap.app.versionName} (code ${snap.app.versionCode})")
        KeyVal("Package", snap.app.packageName)
    }

    Section("Gerät") {
        KeyVal("Modell", snap.device.model)
        KeyVal("OS", "${snap.device.osVersion} (SDK ${snap.device.osSdk})")
        // Nullable device values show "?" instead of a default, so an unknown value is not
        // mistaken for false or 0.
        KeyVal("Akku", snap.device.batteryLevelPct?.let { "$it %" } ?: "?")
        KeyVal("Battery-Low", snap.device.isBatteryLow?.toString() ?: "?")
        KeyVal("Doze-Mode", snap.device.isIdleMode?.toString() ?: "?")
        KeyVal("Power-Save", snap.device.isPowerSaveMode?.toString() ?: "?")
    }

    Section("Drucktrend — DB-Stand") {
        KeyVal("Sensor verfügbar", snap.pressure.sensorAvailable.toString())
        KeyVal("Einträge gesamt", snap.pressure.dbTotalReadings.toString())
        KeyVal("letzte 24 h", "${snap.pressure.dbLast24hCount} (3 h: ${snap.pressure.dbLast3hCount}, 1 h: ${snap.pressure.dbLast1hCount})")
        KeyVal("letzte 3 h — FG / BG", "${snap.pressure.dbLast3hForegroundCount} / ${snap.pressure.dbLast3hBackgroundCount}")
        KeyVal("jüngster Eintrag", snap.pressure.latestReadingAgeMs?.let { humanAge(it) } ?: "keiner")
    }

    Section("Drucktrend — Rekonstruktion") {
        KeyVal("Schweregrad", snap.pressure.trendSeverity)
        KeyVal("Richtung", snap.pressure.trendDirection)
        KeyVal("delta1h", formatDeltaWithPeriod(snap.pressure.trendDelta1h, snap.pressure.trendDelta1hActualPeriodMs))
        KeyVal("delta3h", formatDeltaWithPeriod(snap.pressure.trendDelta3h, snap.pressure.trendDelta3hActualPeriodMs))
        // String.format uses the default locale, so on a German device these read like "1013,25
        // hPa" with a comma.
        KeyVal("aktueller Druck", "%.2f hPa".format(snap.pressure.currentHpa))
        KeyVal("kalibriertes QNH", "%.2f hPa".format(snap.pressure.calibratedSeaLevelPressureHpa))
    }

    Section("Kompass") {
        KeyVal("Sensor verfügbar", snap.compass.sensorAvailable.toString())
        KeyVal("Indoor-Modus", snap.compass.indoorMode.toString())
    }

    Section("Location (gespeichert)") {
        KeyVal("Provider", snap.location.latestProvider ?: "keine")
        KeyVal("Altitude", snap.location.latestAltitudeMeters?.let { "%.0f m".format(it) } ?: "—")
    }

    Section("Background-Worker") {
        KeyVal("Unique-Name", snap.worker.uniqueName)
        KeyVal("State", snap.worker.state)
        KeyVal("RunAttempts", snap.worker.runAttemptCount.toString())
        KeyVal("Next Schedule", snap.worker.nextScheduleAgeMs?.let { humanOffset(it) } ?: "—")
    }

    Section("Letzte Readings (max. 20)") {
        // takeLast keeps the tail of the list, the last 20 entries in the order the collector
        // returned them.
        val rows = snap.recentReadings.takeLast(20)
        if (rows.isEmpty()) {
            Text("(keine)")
        } else {
            // Ages are measured from the capture time rather than the current time, so they stay
            // consistent with the snapshot between refreshes.
            val nowMs = snap.capturedAtMs
            Text(
                buildString {
                    // The header spacing is hand-aligned to the column widths in the format below
                    // and must be changed together with them.
                    append("   Age           hPa     Höhe  BG?\n")
                    rows.forEach { r ->
                        val ageFmt = humanAge(nowMs - r.timestampMs)
                        // Example: age "1.5min", 1013.2 hPa, 452.4 m, background gives "  1.5min
                        // 1013.20    452m  BG".
                        append(
                            "  %-12s  %7.2f  %5.0fm  %s\n".format(
                                ageFmt,
                                r.pressureHpa,
                                r.altitudeMeters,
                                if (r.isBackground) "BG" else "FG",
                            ),
                        )
                    }
                },
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Spacer(Modifier.height(8.dp))
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
    Spacer(Modifier.height(4.dp))
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            content()
        }
    }
}

@Composable
private fun KeyVal(key: String, value: String) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            key,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(0.45f),
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/**
 * Whole seconds are truncated before the unit is chosen, so 59_999 ms gives "59s" and 90_500 ms
 * gives s = 90 and "1.5min". A negative input stays in the first branch, for example -5_000 ms
 * gives "-5s".
 */
private fun humanAge(ms: Long): String {
    val s = ms / 1000
    return when {
        s < 60 -> "${s}s"
        // Example: 5_400_000 ms is 5_400 s, which is not below 3_600, so the next branch gives
        // "1.5h".
        s < 3_600 -> "%.1fmin".format(s / 60.0)
        s < 86_400 -> "%.1fh".format(s / 3_600.0)
        else -> "%.1fd".format(s / 86_400.0)
    }
}

private fun humanOffset(ms: Long): String {
    // Zero counts as future, so 0 ms gives "in 0s".
    val sign = if (ms >= 0) "in " else "vor "
    // The sign is stripped before formatting: -120_000 ms gives "vor 2.0min" and 90_000 ms gives
    // "in 1.5min".
    return "$sign${humanAge(abs(ms))}"
}

private fun formatDeltaWithPeriod(hpa: Float?, actualPeriodMs: Long?): String {
    // A missing delta is shown as the literal text "null" rather than a dash.
    if (hpa == null) return "null"
    val base = "%.2f hPa".format(hpa)
    if (actualPeriodMs == null) return base
    // Minutes are truncated: 10_799_999 ms gives 179, so 1.234 hPa over 10_800_000 ms reads "1.23
    // hPa (über 180 min)".
    val minutes = actualPeriodMs / 60_000L
    return "$base (über $minutes min)"
}

/**
 * The wait between two collect/readAll passes in DiagnosticsScreen; a smaller value refreshes more
 * often and runs the collector more.
 */
private const val REFRESH_INTERVAL_MS = 30_000L
