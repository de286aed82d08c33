/*
 * Draws the compass tab. It shows a heading readout with an eight-point direction name and a
 * canvas rose whose ticks, cardinal letters and sun and moon markers rotate against the heading,
 * while a fixed line points up. Below come text rows for sun and moon positions, tilt and status
 * hints. Every rotation uses the same angle, bearing minus heading minus 90°, so screen-up matches
 * the device heading. The sun and moon rows appear only for non-null results, and the debug line
 * only when debug info is given.
 */
package com.welbeno.altitudetracker.ui.compass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.sensor.OrientationDebugInfo
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Eight names, each covering 45° centred on its bearing and picked by ((heading + 22.5) / 45) mod
 * 8; east is written "O".
 */
private val DIRECTIONS = listOf("N", "NO", "O", "SO", "S", "SW", "W", "NW")

/** Compass rose turned by the heading, with sun and moon markers at their azimuths. */
@Composable
fun CompassScreen(
    azimuthDegrees: Float,
    tiltDegrees: Float,
    sunResult: SunCalculator.SunResult?,
    moonResult: MoonCalculator.MoonResult?,
    isSensorBlocked: Boolean,
    needsCalibration: Boolean,
    indoorMode: Boolean,
    debugInfo: OrientationDebugInfo?,
    isWaitingForGps: Boolean,
) {
    val outline = MaterialTheme.colorScheme.onSurfaceVariant
    val north = MaterialTheme.colorScheme.error
    val sunColor = Color(0xFFFFA000)
    val moonColor = Color(0xFF9E9E9E)
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // % 360 folds a rounded 360 back to 0, so 359.7 shows as 0° N. For example, 100° gives
        // (122.5 / 45).toInt() = 2, which is "O".
        val heading = azimuthDegrees.roundToInt() % 360
        Text(
            "$heading° ${DIRECTIONS[((heading + 22.5f) / 45f).toInt() % 8]}",
            style = MaterialTheme.typography.headlineMedium,
        )
        Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(220.dp)) {
                // The radius leaves a 12 dp margin: 220 dp / 2 − 12 dp = 98 dp.
                val r = size.minDimension / 2f - 12.dp.toPx()
                drawCircle(outline, r, center, style = Stroke(2.dp.toPx()))
                // Ticks every 30°, turned so the current heading points up.
                for (deg in 0 until 360 step 30) {
                    // Canvas angles start on the positive x axis and turn clockwise because y
                    // grows downward, so subtracting 90° puts bearing 0 at the top, and
                    // subtracting the heading turns the rose. For example, with a heading of 90°,
                    // the 90° tick gets −90°, which is straight up.
                    val a = Math.toRadians((deg - azimuthDegrees - 90f).toDouble())
                    val dir = Offset(cos(a).toFloat(), sin(a).toFloat())
                    // Only the 0° tick uses the north colour; each tick runs 10 dp inward from the
                    // rim.
                    drawLine(if (deg == 0) north else outline, center + dir * (r - 10.dp.toPx()), center + dir * r, 2.dp.toPx())
                }
                // Markers sit 24 dp inside the rim on the same rotation as the ticks, so a body
                // straight ahead is drawn at the top.
                fun marker(azimuth: Double, color: Color) {
                    val a = Math.toRadians(azimuth - azimuthDegrees - 90.0)
                    drawCircle(color, 8.dp.toPx(), center + Offset(cos(a).toFloat(), sin(a).toFloat()) * (r - 24.dp.toPx()))
                }
                sunResult?.let { marker(it.azimuthDegrees, sunColor) }
                moonResult?.let { marker(it.azimuthDegrees, moonColor) }
                // Fixed lubber line: the direction the device points to.
                drawLine(north, center, center - Offset(0f, r - 30.dp.toPx()), 3.dp.toPx())
            }
            // Letters are offset 80 dp from the box centre along the same rotation. That places
            // them between the marker ring at 74 dp and the ticks, which start at 88 dp.
            listOf("N" to 0f, "O" to 90f, "S" to 180f, "W" to 270f).forEach { (label, deg) ->
                val a = Math.toRadians((deg - azimuthDegrees - 90f).toDouble())
                Text(
                    label,
                    color = if (label == "N") north else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.offset((cos(a) * 80).dp, (sin(a) * 80).dp),
                )
            }
        }
        // The relative angle is folded into −180..180; for example, the sun at 200° with a heading
        // of 350° gives ((−150 % 360) + 540) % 360 − 180 = −150, so negative values lie to the
        // left.
        sunResult?.let {
            Text(
                "Sonne: ${it.azimuthDegrees.roundToInt()}° (relativ ${relative(it.azimuthDegrees, azimuthDegrees)}°), " +
                    "Höhe ${it.elevationDegrees.roundToInt()}°",
                color = sunColor,
            )
        }
        moonResult?.let {
            Text(
                "Mond: ${it.azimuthDegrees.roundToInt()}° (relativ ${relative(it.azimuthDegrees, azimuthDegrees)}°), " +
                    "Höhe ${it.elevationDegrees.roundToInt()}°",
                color = moonColor,
            )
        }
        // Tilt is only shown as text; it does not change the drawing.
        Text("Neigung: ${tiltDegrees.roundToInt()}°", style = MaterialTheme.typography.bodySmall)
        // The status hints are independent, so several can show at once.
        if (isSensorBlocked) {
            Text("Kompass-Sensor blockiert – keine Magnetfeld-Daten.", color = MaterialTheme.colorScheme.error)
        }
        if (needsCalibration) {
            Text("Kompass kalibrieren: Gerät in einer Acht bewegen.", color = MaterialTheme.colorScheme.error)
        }
        if (indoorMode) {
            Text("Indoor-Modus: Kurs ist relativ, nicht zum geografischen Norden.", style = MaterialTheme.typography.bodySmall)
        }
        if (isWaitingForGps) {
            Text("Warte auf GPS-Position…", style = MaterialTheme.typography.bodySmall)
        }
        // These format calls use the default locale, so the decimal separator follows the device
        // language.
        debugInfo?.let {
            Text(
                "roh ${"%.1f".format(it.rawAzimuthDeg)}° · gefiltert ${"%.1f".format(it.filteredAzimuthDeg)}° · " +
                    "m8 ${"%.2f".format(it.matrix8)} · ${it.sensorType} · remap ${it.isRemapped} · " +
                    "Dekl. ${"%.1f".format(it.declinationDeg)}° · Rot. ${it.displayRotation}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Azimuth relative to the heading, in -180..180. */
private fun relative(azimuth: Double, heading: Float): Int =
    (((azimuth - heading) % 360 + 540) % 360 - 180).roundToInt()
