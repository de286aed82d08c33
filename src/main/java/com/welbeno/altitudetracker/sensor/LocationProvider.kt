package com.welbeno.altitudetracker.sensor

import android.location.Location

import kotlinx.coroutines.flow.StateFlow

/**
 * Abstracts the location/altitude source from the specific implementation.
 */
interface LocationProvider {
    /**
     * Null until a saved or live location is available.
     */
    val location: StateFlow<Location?>
    fun startUpdates()
    fun stopUpdates()
}
