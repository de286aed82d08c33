package com.welbeno.altitudetracker.data

/** A named reference altitude (continent peak, Everest, country peak). */
data class Peak(val name: String, val meters: Int)
