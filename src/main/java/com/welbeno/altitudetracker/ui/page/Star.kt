package com.welbeno.altitudetracker.ui.page

/**
 * Single star: 0..1 normalised position, radius in dp, base brightness and
 * twinkle phase/amplitude.
 */
internal data class Star(
    val xFrac: Float,
    val yFrac: Float,
    val radiusDp: Float,
    val brightness: Float,
    val twinklePhase: Float,
    val twinkleAmp: Float
)
