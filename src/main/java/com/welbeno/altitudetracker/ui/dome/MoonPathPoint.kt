package com.welbeno.altitudetracker.ui.dome

/**
 * One hourly sample of the Moon's path in horizontal coordinates.
 */
internal data class MoonPathPoint(
    val hour: Int,
    val azimuthDegrees: Double,
    val elevationDegrees: Double,
)
