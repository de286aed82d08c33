package com.welbeno.altitudetracker.data

/** The reference altitudes for a single GPS fix. */
data class LocationContext(
    val country: Country,
    val continentCode: String,
    val continentName: String,
    val continentPeak: Peak,
    val everest: Peak,
)
