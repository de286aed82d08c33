/*
 * Draws a card that can be folded open to show altitude over the last 24 hours, built from a list
 * of pressure readings. AltitudeChart holds the open/closed state, which a tap on the header row
 * flips. Only when the card is open and there are at least two readings does it draw a Canvas, and
 * that Canvas hands the work to drawAltitudeChart. That function places each reading's timestamp
 * on a 24-hour window that ends at the current time, and its altitude on a padded range rounded to
 * 5 m. It then draws the grid, the axis labels, the line and a marker for the last reading.
 */
package com.welbeno.altitudetracker.ui.chart

import android.graphics.Paint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import com.welbeno.altitudetracker.data.PressureReading
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.floor

@Composable
fun AltitudeChart(
    readings: List<PressureReading>,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
) {
    val lineColor = MaterialTheme.colorScheme.primary
    val gridColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.18f)
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    // remember keeps the toggle across recompositions, and initiallyExpanded is read only on the
    // first composition, so later changes to that argument do not reset the card.
    var expanded by remember { mutableStateOf(initiallyExpanded) }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Höhenverlauf (24h)",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (readings.size >= 2) {
                        // This shows only when there are two or more readings, the same threshold
                        // the chart uses. toInt truncates toward zero, so 412.9 m shows as 412 m.
                        val current = readings.last().altitudeMeters.toInt()
                        Text(
                            "aktuell: $current m",
                            style = MaterialTheme.typography.labelLarge,
                            color = labelColor,
                        )
                        Spacer(Modifier.padding(horizontal = 6.dp))
                    }
                    Text(
                        if (expanded) "▲" else "▼",
                        style = MaterialTheme.typography.labelLarge,
                        color = labelColor,
                    )
                }
            }

            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically(),
            ) {
                Column {
                    Spacer(Modifier.height(8.dp))
                    // The placeholder also protects drawAltitudeChart, because minOf, maxOf and
                    // last() throw on an empty list.
                    if (readings.size < 2) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(160.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "⏳ Sammle Daten… Je länger die App läuft, desto mehr Kurve gibt's hier.",
                                color = labelColor,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        Canvas(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp)
                                .padding(start = 36.dp, top = 8.dp, end = 8.dp, bottom = 24.dp),
                        ) {
                            drawAltitudeChart(
                                readings = readings,
                                lineColor = lineColor,
                                gridColor = gridColor,
                                axisColor = axisColor,
                                labelColor = labelColor,
                            )
                        }
                    }
                }
            }
        }
    }
}

private fun DrawScope.drawAltitudeChart(
    readings: List<PressureReading>,
    lineColor: Color,
    gridColor: Color,
    axisColor: Color,
    labelColor: Color,
) {
    val w = size.width
    val h = size.height
    // now is read on every draw, so the window slides as time passes and older readings move
    // toward the left edge.
    val now = System.currentTimeMillis()
    val windowMs = 24L * 3_600_000L  // last 24 hours
    val windowStart = now - windowMs

    // --- Y-Achse: Höhenbereich der Readings ---
    val minAlt = readings.minOf { it.altitudeMeters }.toDouble()
    val maxAlt = readings.maxOf { it.altitudeMeters }.toDouble()
    // Example: altitudes from 400 to 410 give a span of 10, raised to 20, so pad is 2. Then yMin =
    // floor(398/5)*5 = 395, yMax = ceil(412/5)*5 = 415, and ySpan = 20. The minimum span stops a
    // nearly flat series from filling the whole height.
    val pad = ((maxAlt - minAlt).coerceAtLeast(20.0)) * 0.1
    val yMin = floor((minAlt - pad) / 5.0) * 5.0
    val yMax = ceil((maxAlt + pad) / 5.0) * 5.0
    // This guards yFor against dividing by zero.
    val ySpan = (yMax - yMin).coerceAtLeast(1.0)

    fun xFor(ts: Long): Float {
        // Clamping pins readings older than 24 hours, or stamped in the future, to the left or
        // right edge instead of drawing them outside the canvas.
        val clamped = ts.coerceIn(windowStart, now)
        return (clamped - windowStart).toFloat() / windowMs * w
    }
    fun yFor(alt: Double): Float {
        val norm = ((alt - yMin) / ySpan).toFloat()
        // Canvas y grows downward, so the value is subtracted from h: yMin maps to the bottom edge
        // and yMax to the top.
        return h - norm * h
    }

    // --- Y-Achsen-Beschriftung + horizontale Grid-Linien ---
    val yLabelPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
        textSize = 10.sp.toPx()
        color = labelColor.toArgb()
    }
    val yLabelCount = 4
    for (i in 0..yLabelCount) {
        val fraction = i.toFloat() / yLabelCount
        val yPx = h - (fraction * h)
        // With 395 to 415 and four steps, the labels are 395, 400, 405, 410 and 415 m. Values that
        // are not whole numbers are truncated.
        val altVal = (yMin + fraction * ySpan).toInt()
        drawLine(
            color = gridColor,
            start = Offset(0f, yPx),
            end = Offset(w, yPx),
            strokeWidth = 1f,
        )
        drawContext.canvas.nativeCanvas.drawText(
            "${altVal}m",
            -4f,
            yPx + yLabelPaint.textSize / 3f,
            yLabelPaint,
        )
    }

    // --- X-Achsen-Beschriftung ---
    val xLabelPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = 10.sp.toPx()
        color = labelColor.toArgb()
    }
    val zone = ZoneId.systemDefault()
    val fmt = DateTimeFormatter.ofPattern("HH")
    // Zeige Labels für: jetzt, -24h, -18h, -12h, -6h
    val xLabelOffsetsHours = listOf(-24, -18, -12, -6, 0)
    for (offset in xLabelOffsetsHours) {
        // An offset of -24 maps to x = 0 and 0 maps to w. The other labels show the local hour of
        // that moment in the system zone, for example "14h".
        val ts = now + offset * 3_600_000L
        val xPx = xFor(ts)
        val local = Instant.ofEpochMilli(ts).atZone(zone).toLocalTime()
        val label = if (offset == 0) "jetzt" else local.format(fmt) + "h"
        // The labels sit 14 sp below the plot, inside the 24 dp bottom padding, and are centred on
        // their x position.
        drawContext.canvas.nativeCanvas.drawText(label, xPx, h + 14.sp.toPx(), xLabelPaint)

        // keine vertikalen Grid-Linien innerhalb des Plots – nur Labels
    }

    // --- Datenlinie ---
    val path = Path()
    readings.forEachIndexed { i, r ->
        val x = xFor(r.timestampMs)
        val y = yFor(r.altitudeMeters.toDouble())
        // The first reading starts the path and each later one is joined in list order, so the
        // line follows the order of the list, not sorted time.
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path = path, color = lineColor, style = Stroke(width = 2.5.dp.toPx()))

    // current point marker
    val current = readings.last()
    // The marker sits on the last reading in the list and uses the same clamped mapping as the
    // line, so it stays on the path's end point.
    drawCircle(color = lineColor, radius = 4.dp.toPx(), center = Offset(xFor(current.timestampMs), yFor(current.altitudeMeters.toDouble())))
}
