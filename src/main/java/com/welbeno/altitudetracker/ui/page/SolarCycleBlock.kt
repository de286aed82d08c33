/*
 * Shows a card locating today within solar cycle 25. SolarCycleBlock asks the fixed CYCLE_25 value
 * for today's phase fraction and a text label, then passes the fraction to SolarCycleChart. The
 * chart draws one sine period and places a marker at that fraction. CycleStamp renders the
 * captions under the chart. Those captions are string literals, so editing CYCLE_25 does not
 * change them.
 */
package com.welbeno.altitudetracker.ui.page

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.sin

private val CYCLE_25 = SolarCycle(
    25,
    LocalDate.of(2019, 12, 1),
    LocalDate.of(2024, 7, 1),
    LocalDate.of(2030, 7, 1),
)

@Composable
fun SolarCycleBlock(modifier: Modifier = Modifier) {
    // remember with no keys keeps this date for as long as the block stays in composition, so the
    // phase is not refreshed on its own when the day changes.
    val today: LocalDate = remember { LocalDate.now() }
    val cycle = remember { CYCLE_25 }
    // Keyed on today and cycle. Both are remembered without keys, so in practice this is computed
    // once each time the block enters composition.
    val fraction = remember(today, cycle) { cycle.phaseFraction(today) }
    val label = remember(fraction) { cycle.phaseLabel(fraction) }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = "\u2609 Sonnenzyklus 25",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 4.dp),
            )

            SolarCycleChart(
                phaseFraction = fraction,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .padding(top = 12.dp),
            )

            // SpaceBetween pins the first and last stamps to the edges of the row, roughly lining
            // them up with the curve's two ends.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                CycleStamp("Min", "12/2019")
                CycleStamp("Max", "07/2024", highlight = true)
                CycleStamp("Min", "~2030")
            }

            Text(
                text = "Alle ~11 Jahre fährt die Sonne ihre Aktivität hoch und runter — Sonnenflecken, Polarlichter, Sonnenstürme. Maximum = viele Flecken, häufig Aurora bis in mittlere Breiten. Minimum = ruhig.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

@Composable
private fun CycleStamp(label: String, value: String, highlight: Boolean = false) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.labelMedium,
            color = if (highlight) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
private fun SolarCycleChart(phaseFraction: Float, modifier: Modifier = Modifier) {
    val curveColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
    val markerColor = MaterialTheme.colorScheme.primary
    val axisColor = MaterialTheme.colorScheme.outlineVariant

    // Canvas y grows downward, so subtracting from cy moves a point up; the axis at cy is the
    // curve's midline.
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val cx = 0f
        val cy = h / 2f
        drawLine(
            color = axisColor,
            start = Offset(cx, cy),
            end = Offset(w, cy),
            strokeWidth = 1.dp.toPx(),
        )

        // One full sine period: minimum at both ends, maximum in the middle
        val samples = 60
        val curvePath = Path()
        // The range is inclusive, giving 61 points, so the last point lands exactly at x = w. With
        // h = 60 px, amp is 25.5 and cy is 30, so y runs from 55.5 at p = 0 up to 4.5 at p = 0.5.
        // The 0.85 factor keeps the stroke inside the canvas.
        for (i in 0..samples) {
            val p = i.toFloat() / samples
            // The −π/2 offset starts the sine at −1, which puts a trough at both ends and the peak
            // at p = 0.5.
            val angle = 2f * PI.toFloat() * p - (PI.toFloat() / 2f)
            val amp = (h / 2f) * 0.85f
            val y = cy - amp * sin(angle)
            val x = p * w
            if (i == 0) curvePath.moveTo(x, y) else curvePath.lineTo(x, y)
        }
        drawPath(path = curvePath, color = curveColor, style = Stroke(width = 2.dp.toPx()))

        val markerX = phaseFraction.coerceIn(0f, 1f) * w
        // This uses the same angle and amplitude as the curve, so the dot sits on the line. For
        // example, a fraction of 0.25 gives angle 0, so the dot is at x = w/4 on the midline.
        val markerAngle = 2f * PI.toFloat() * phaseFraction - (PI.toFloat() / 2f)
        val markerY = cy - (h / 2f) * 0.85f * sin(markerAngle)
        drawCircle(color = markerColor, radius = 5.dp.toPx(), center = Offset(markerX, markerY))
        // Drawn after the solid dot, this larger translucent circle forms a halo around the
        // marker.
        drawCircle(color = markerColor.copy(alpha = 0.25f), radius = 10.dp.toPx(), center = Offset(markerX, markerY))
    }
}
