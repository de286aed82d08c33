package com.welbeno.altitudetracker.ui.comparison

/**
 * One marker on the altitude scale: its altitude in metres, a title,
 * an optional subtitle and whether it is drawn highlighted.
 */
internal data class ScaleMarker(
    val altitudeM: Int,
    val title: String,
    val subtitle: String?,
    val highlight: Boolean,
)
