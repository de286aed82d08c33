/*
 * Builds the live page as one vertically scrolling column with the altitude panel on top and the
 * compass panel below, separated by an 8 dp gap. The function keeps no state of its own apart from
 * the scroll position, so every value shown, and the min/max reset callback, must come in through
 * its parameters and is handed straight to the two child screens. The order of the children fixes
 * their order on screen.
 */
package com.welbeno.altitudetracker.ui.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.model.PressureTrend
import com.welbeno.altitudetracker.sensor.OrientationDebugInfo
import com.welbeno.altitudetracker.ui.altitude.AltitudeScreen
import com.welbeno.altitudetracker.ui.compass.CompassScreen

@Composable
fun MainPage1Live(
    gpsAltitudeMeters: Double?,
    barometerAltitudeMeters: Float?,
    isBarometerBlocked: Boolean,
    isPressureAvailable: Boolean,
    pressureTrend: PressureTrend,
    minAltitudeToday: Float?,
    maxAltitudeToday: Float?,
    isCalibrated: Boolean,
    onResetMinMax: () -> Unit,
    azimuthDegrees: Float,
    tiltDegrees: Float,
    sunResult: SunCalculator.SunResult?,
    moonResult: MoonCalculator.MoonResult?,
    isCompassBlocked: Boolean,
    needsCalibration: Boolean,
    indoorMode: Boolean,
    compassDebug: OrientationDebugInfo?,
    isGpsReady: Boolean,
) {
    // rememberScrollState keeps the scroll offset across recompositions, and verticalScroll lets
    // the two panels together be taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The altitude values and the reset callback pass through unchanged, nulls included.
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
        )
        Spacer(Modifier.height(8.dp))
        // Several compass arguments change name on the way in. isCompassBlocked becomes
        // isSensorBlocked and compassDebug becomes debugInfo. isWaitingForGps is the negation of
        // isGpsReady, so isGpsReady = false gives isWaitingForGps = true.
        CompassScreen(
            azimuthDegrees = azimuthDegrees,
            tiltDegrees = tiltDegrees,
            sunResult = sunResult,
            moonResult = moonResult,
            isSensorBlocked = isCompassBlocked,
            needsCalibration = needsCalibration,
            indoorMode = indoorMode,
            debugInfo = compassDebug,
            isWaitingForGps = !isGpsReady,
        )
    }
}
