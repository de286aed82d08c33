package com.welbeno.altitudetracker.data

/** One stored barometer reading, a row of the readings table. */
data class PressureReading(
    val id: Long = 0,
    val timestampMs: Long,
    val pressureHpa: Float,
    val altitudeMeters: Float,
    val altitudeGpsMeters: Double?,
    val seaLevelPressure: Float,
    val isCalibrated: Boolean,
    val isBackground: Boolean,
)
