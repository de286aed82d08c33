/*
 * Feeds the compass screen with orientation readings, GPS readiness, country context and sun and
 * moon positions, built from the orientation service, location provider and two calculators.
 * Orientation flows pass straight through, while location flows are mapped and kept eagerly.
 * start() turns on the sensor and launches two coroutines: one recomputes astronomy every minute,
 * and one forwards fixes to the orientation service. stop(), also run from onCleared(), cancels
 * both and stops the sensor. Each job is cancelled before it is relaunched, so repeated start()
 * calls leave one of each.
 */
package com.welbeno.altitudetracker.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.data.LocationContext
import com.welbeno.altitudetracker.data.LocationLookup
import com.welbeno.altitudetracker.sensor.LocationProvider
import com.welbeno.altitudetracker.sensor.OrientationService
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CompassViewModel(
    private val orientationService: OrientationService,
    private val locationProvider: LocationProvider,
    private val sunCalculator: SunCalculator,
    private val moonCalculator: MoonCalculator
) : ViewModel() {

    /**
     * These are re-exposed unmapped, so their values and timing are exactly those of the
     * orientation service.
     */
    val azimuthDegrees = orientationService.azimuthDegrees
    val tiltDegrees = orientationService.tiltDegrees
    val isCompassBlocked = orientationService.isSensorBlocked
    val debugInfo = orientationService.debugInfo
    val needsCalibration = orientationService.needsCalibration

    // Ready only once a live fix exists, not a previously saved location
    val isGpsReady = locationProvider.location
        .map { it != null && it.provider != "saved" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Country and reference peaks of the current location; null outside every listed country. */
    val locationContext: StateFlow<LocationContext?> = locationProvider.location
        .map { loc -> loc?.let { LocationLookup.lookup(it.latitude, it.longitude) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _sunResult = MutableStateFlow<SunCalculator.SunResult?>(null)
    val sunResult: StateFlow<SunCalculator.SunResult?> = _sunResult

    private val _moonResult = MutableStateFlow<MoonCalculator.MoonResult?>(null)
    val moonResult: StateFlow<MoonCalculator.MoonResult?> = _moonResult

    fun isCompassAvailable(): Boolean = orientationService.isAvailable

    private var indoorModeJob: Job? = null

    /**
     * Any earlier collection is cancelled first, so only the latest flow sets the indoor mode.
     * stop() leaves this job running; it ends only with the scope.
     */
    fun observeIndoorMode(indoorModeFlow: StateFlow<Boolean>) {
        indoorModeJob?.cancel()
        indoorModeJob = viewModelScope.launch {
            indoorModeFlow.collectLatest { indoor ->
                orientationService.setIndoorMode(indoor)
            }
        }
    }

    fun start() {
        orientationService.start()
        startAstroUpdates()
        startDeclinationUpdates()
    }

    fun stop() {
        orientationService.stop()
        astroJob?.cancel()
        astroJob = null
        declinationJob?.cancel()
        declinationJob = null
    }

    private var declinationJob: Job? = null

    private fun startDeclinationUpdates() {
        declinationJob?.cancel()
        declinationJob = viewModelScope.launch {
            // Every emission, including null, goes to the service, and collectLatest cancels an
            // update still running when a newer fix arrives.
            locationProvider.location.collectLatest { location ->
                orientationService.updateLocation(location)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        stop()
    }

    private var astroJob: Job? = null

    /**
     * The loop reads the current location instead of collecting it, so a new fix affects sun and
     * moon only at the next tick. With no location, both results keep their last values.
     */
    private fun startAstroUpdates() {
        astroJob?.cancel()
        astroJob = viewModelScope.launch {
            while (true) {
                val loc = locationProvider.location.value
                if (loc != null) {
                    val now = ZonedDateTime.now(ZoneId.systemDefault())
                    // Each calculation is caught on its own, so a failure keeps that result's
                    // previous value without stopping the other or the loop.
                    try {
                        _sunResult.value = sunCalculator.calculate(loc.latitude, loc.longitude, now)
                    } catch (_: Exception) {}
                    try {
                        _moonResult.value = moonCalculator.calculate(loc.latitude, loc.longitude, now)
                    } catch (_: Exception) {}
                }
                delay(60000)
            }
        }
    }
}
