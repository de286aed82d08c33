package com.welbeno.altitudetracker.ui.moondetail

/** A simple data holder for a detail section. */
internal data class SectionData(
    val title: String,
    val value: String,
    val subtitle: String? = null,
)
