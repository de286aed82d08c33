package com.welbeno.altitudetracker.sensor

/**
 * Debug information for the compass heading pipeline.
 */
data class OrientationDebugInfo(
    /** Raw azimuth, before any filtering. */
    val rawAzimuthDeg: Float = 0f,
    /** Azimuth after filtering. */
    val filteredAzimuthDeg: Float = 0f,
    val matrix8: Float = 0f,
    val isRemapped: Boolean = false,
    /** Human-readable sensor type. */
    val sensorType: String = "–",
    /** Magnetic declination correction in degrees. */
    val declinationDeg: Float = 0f,
    /** Display rotation. */
    val displayRotation: Int = 0
)
