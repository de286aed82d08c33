/*
 * Builds a vertically scrolling page that stacks the altitude readings, a collapsible altitude
 * comparison card and the sky dome view of sun and moon. MainPage2Compare computes nothing itself
 * and only routes its parameters. Most of them go to AltitudeScreen, which gets showComparison set
 * to false because the comparison is drawn separately below it. The own altitude and the location
 * context go to CollapsibleComparison, and the sun, moon and azimuth values go to SkyDomeScreen.
 */
package com.welbeno.altitudetracker.ui.page

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.data.LocationContext
import com.welbeno.altitudetracker.model.PressureTrend
import com.welbeno.altitudetracker.ui.altitude.AltitudeScreen
import com.welbeno.altitudetracker.ui.comparison.AltitudeComparisonCard
import com.welbeno.altitudetracker.ui.dome.SkyDomeScreen

@Composable
fun MainPage2Compare(
    gpsAltitudeMeters: Double?,
    barometerAltitudeMeters: Float?,
    isBarometerBlocked: Boolean,
    isPressureAvailable: Boolean,
    pressureTrend: PressureTrend,
    minAltitudeToday: Float?,
    maxAltitudeToday: Float?,
    isCalibrated: Boolean,
    onResetMinMax: () -> Unit,
    ownAltitudeMeters: Int?,
    locationContext: LocationContext,
    sunResult: SunCalculator.SunResult,
    moonResult: MoonCalculator.MoonResult,
    azimuthDegrees: Float
) {
    // With verticalScroll, the children stack at their natural heights, and the page scrolls once
    // their total height exceeds the screen.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AltitudeScreen(
            gpsAltitudeMeters = gpsAltitudeMeters,
            barometerAltitudeMeters = barometerAltitudeMeters,
            isBarometerBlocked = isBarometerBlocked,
            isPressureAvailable = isPressureAvailable,
            pressureTrend = pressureTrend,
            minAltitudeToday = minAltitudeToday,
            maxAltitudeToday = maxAltitudeToday,
            isCalibrated = isCalibrated,
            onResetMinMax = onResetMinMax,
            showComparison = false
        )
        // The comparison card sits between the altitude block and the sky dome, with an extra 8 dp
        // gap before the dome.
        CollapsibleComparison(ownAltitudeMeters, locationContext)
        Spacer(Modifier.height(8.dp))
        SkyDomeScreen(sunResult, moonResult, azimuthDegrees)
    }
}

@Composable
private fun CollapsibleComparison(
    ownAltitudeMeters: Int?,
    locationContext: LocationContext
) {
    // remember keeps the flag across recompositions but not across a configuration change or
    // leaving the composition, so the card starts collapsed each time.
    var expanded by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column {
            // clickable comes before padding, so the padded area also responds to taps and the
            // whole header row toggles the card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Höhenvergleich",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
                // When the altitude is null, both the value and its spacer are left out, so only
                // the title and the arrow remain.
                if (ownAltitudeMeters != null) {
                    Text(
                        text = "$ownAltitudeMeters m",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.width(12.dp))
                }
                // The arrow points up while expanded and down while collapsed.
                Text(
                    text = if (expanded) "▲" else "▼",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge
                )
            }
            // The body grows and shrinks in height, and it is removed from the composition after
            // the exit animation ends.
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // ownAltitudeMeters is passed on even when it is null, so that case is left to the
                // comparison card to handle.
                AltitudeComparisonCard(
                    ownAltitudeMeters = ownAltitudeMeters,
                    locationContext = locationContext,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }
        }
    }
}
