/*
 * Lays out the altitude tab as one column. It shows the barometric altitude text chosen by sensor
 * state, the calibration label and the GPS altitude. An expandable pressure-trend card appears
 * only when a barometer exists, followed by today's min/max row with a reset button. All values
 * come in as parameters. The only local state is the card's expanded flag and a general-info flag
 * handed to the card content. Altitudes are rounded to whole metres for display here.
 */
package com.welbeno.altitudetracker.ui.altitude

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.model.PressureTrend
import kotlin.math.roundToInt

/**
 * Live altitude: barometric and GPS altitude, calibration state, pressure trend (tap to expand
 * the explanation) and today's minimum and maximum. [showComparison] is false where the caller
 * shows the altitude comparison itself; this screen holds no comparison of its own.
 */
@Composable
fun AltitudeScreen(
    gpsAltitudeMeters: Double?,
    barometerAltitudeMeters: Float?,
    isBarometerBlocked: Boolean,
    isPressureAvailable: Boolean,
    pressureTrend: PressureTrend,
    minAltitudeToday: Float?,
    maxAltitudeToday: Float?,
    isCalibrated: Boolean,
    onResetMinMax: () -> Unit,
    showComparison: Boolean = true,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("Barometrische Höhe", style = MaterialTheme.typography.labelLarge)
        // The order of the branches decides the text: a missing barometer wins over a blocked one,
        // and both win over a null value. For example, unavailable and blocked together show "Kein
        // Barometer", while 1234.6 shows "1235 m".
        Text(
            when {
                !isPressureAvailable -> "Kein Barometer"
                isBarometerBlocked -> "Sensor blockiert"
                barometerAltitudeMeters == null -> "-- m"
                else -> "${barometerAltitudeMeters.roundToInt()} m"
            },
            style = MaterialTheme.typography.displayMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        // This label follows only isCalibrated, even when no barometer is present.
        Text(
            if (isCalibrated) "Kalibriert (GPS)" else "Nicht kalibriert (Standarddruck)",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // A null GPS altitude shows the waiting text instead of a number.
        Text(
            "GPS-Höhe: " + (gpsAltitudeMeters?.let { "${it.roundToInt()} m" } ?: "warte auf GPS…"),
            style = MaterialTheme.typography.bodyLarge,
        )

        // Without a barometer the whole trend card is left out.
        if (isPressureAvailable) {
            // Uses remember, not rememberSaveable, so the card collapses again after a
            // configuration change or when it leaves composition.
            var expanded by remember { mutableStateOf(false) }
            // Kept as a MutableState object rather than delegated, because it is handed whole to
            // PressureTrendCardContent, whose result becomes the AnimatedVisibility content.
            val showGeneralInfo = remember { mutableStateOf(false) }
            // A tap anywhere on the card toggles the explanation.
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { expanded = !expanded }) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(pressureTrend.arrow, style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(pressureTrend.shortDescription, style = MaterialTheme.typography.titleMedium)
                            Text(pressureTrend.deltaDisplay, style = MaterialTheme.typography.bodySmall)
                        }
                        // The arrow mirrors the expanded flag.
                        Text(if (expanded) "▲" else "▼")
                    }
                    AnimatedVisibility(
                        visible = expanded,
                        content = PressureTrendCardContent(pressureTrend, showGeneralInfo),
                    )
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each side falls back to "--" on its own; for example, min 812.4 and max null give
            // "Heute: min 812 m · max --".
            Text(
                "Heute: min ${minAltitudeToday?.let { "${it.roundToInt()} m" } ?: "--"}" +
                    " · max ${maxAltitudeToday?.let { "${it.roundToInt()} m" } ?: "--"}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Resetting is left to the caller; the values shown change only when new min/max
            // values are passed in.
            TextButton(onClick = onResetMinMax) { Text("Zurücksetzen") }
        }
    }
}
