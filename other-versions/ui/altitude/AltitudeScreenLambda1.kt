/*
 * Packs one full set of altitudeScreen arguments into an object that can be called later with a
 * Composer and an Int. Each call draws the same screen again with the values captured at
 * construction.
 */
package com.welbeno.altitudetracker.ui.altitude

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.welbeno.altitudetracker.model.PressureTrend

/**
 * Every field is fixed at construction, and changed and defaultMask are passed on unchanged on
 * each call.
 */
class AltitudeScreenLambda1(
    private val modifier: Modifier,
    private val altitudeMeters: Double?,
    private val calibratedAltitudeMeters: Float?,
    private val isCalibrated: Boolean,
    private val isConnected: Boolean,
    private val pressureTrend: PressureTrend,
    private val currentPressureHpa: Float?,
    private val pressureHpa: Float?,
    private val isExpertMode: Boolean,
    private val onOpenExpertMode: () -> Unit,
    private val changed: Int,
    private val defaultMask: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p0: Composer, p1: Int) {
        // Only the Composer and the Int differ between calls, and p1 is forwarded as `$force`.
        altitudeScreen(
            modifier = modifier,
            altitudeMeters = altitudeMeters,
            calibratedAltitudeMeters = calibratedAltitudeMeters,
            isCalibrated = isCalibrated,
            isConnected = isConnected,
            pressureTrend = pressureTrend,
            currentPressureHpa = currentPressureHpa,
            pressureHpa = pressureHpa,
            isExpertMode = isExpertMode,
            onOpenExpertMode = onOpenExpertMode,
            `$changed` = changed,
            `$default` = defaultMask,
            `$composer` = p0,
            `$force` = p1,
        )
    }
}
