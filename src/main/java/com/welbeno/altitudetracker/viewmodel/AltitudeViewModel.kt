package com.welbeno.altitudetracker.viewmodel

import android.content.Context
import android.location.LocationManager
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welbeno.altitudetracker.data.PressureReading
import com.welbeno.altitudetracker.data.PressureRepository
import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.model.PressureTrend
import com.welbeno.altitudetracker.sensor.LocationProvider
import com.welbeno.altitudetracker.sensor.PressureService
import com.welbeno.altitudetracker.widget.AltitudeWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Global ViewModel — holds live sensor state and historical data queries.
 * Manages GPS calibration logic (every 10 minutes, only on GPS provider fixes).
 */
class AltitudeViewModel(
    private val locationProvider: LocationProvider,
    private val pressureService: PressureService,
    private val repository: PressureRepository,
    private val userPreferences: UserPreferences,
    private val appContext: Context
) : ViewModel() {

    companion object {
        /**
         * 10 × 60 × 1000 = 600,000 ms between automatic GPS recalibrations.
         */
        private const val RECALIBRATION_INTERVAL_MS = 10 * 60 * 1000L // 10 minutes
    }

    /**
     * Each start() cancels the previous job before relaunching, so repeated calls leave one
     * collector, not duplicates.
     */
    private var locationJob: Job? = null

    // ── GPS state ────────────────────────────────────────────────────────────
    private val _gpsAltitude = MutableStateFlow<Double?>(null)
    /**
     * Holds the altitude of the most recent fix that had one. A fix without altitude keeps the
     * previous value. It stays null until the first such fix.
     */
    val gpsAltitude: StateFlow<Double?> = _gpsAltitude

    // ── Barometric state (delegate to PressureService) ───────────────────────
    val barometerAltitude = pressureService.altitudeMeters
    val pressureHpa = pressureService.pressureHpa
    val isBarometerBlocked = pressureService.isSensorBlocked
    val pressureTrend = pressureService.pressureTrend

    // ── Today's min/max from the repository ──────────────────────────────────
    val minAltitudeToday: StateFlow<Float?> = repository.observeMinAltitudeToday()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val maxAltitudeToday: StateFlow<Float?> = repository.observeMaxAltitudeToday()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // ── Historical data ──────────────────────────────────────────────────────
    val readings24h: StateFlow<List<PressureReading>> = repository.observeLastHours(24)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Calibration state ────────────────────────────────────────────────────
    private var lastCalibrationMs: Long = 0L
    private val _isCalibrated = MutableStateFlow(userPreferences.hasCalibration())
    val isCalibrated: StateFlow<Boolean> = _isCalibrated

    /** Check if the barometer sensor is available on this device */
    val isPressureAvailable: Boolean get() = pressureService.isAvailable()

    private var persistJob: Job? = null
    private var sensorStartJob: Job? = null

    /** Start all sensors and collect GPS updates */
    fun start(scope: CoroutineScope) {
        // Restore persisted calibration so altitude is correct from the first frame
        if (userPreferences.hasCalibration()) {
            // This runs synchronously, before the launched coroutine starts the sensors, so the
            // first barometer reading already uses the saved calibration.
            pressureService.seaLevelPressure = userPreferences.calibratedSeaLevelPressure
        }

        // Seed the pressure history from the last 3 hours of persisted readings,
        // then start the sensors.
        sensorStartJob?.cancel()
        sensorStartJob = scope.launch {
            // Seeding runs in the same coroutine before the sensors start, so seeded history
            // always comes before the first live reading.
            val recent = repository.getLastHours(3)
            if (recent.isNotEmpty()) {
                pressureService.seedHistory(recent.map { it.timestampMs to it.pressureHpa })
            }
            locationProvider.startUpdates()
            pressureService.start()
        }

        // Persist readings and refresh widget on every new barometer snapshot
        persistJob?.cancel()
        persistJob = scope.launch {
            // Each row takes the latest GPS altitude, which may be null if no fix with altitude
            // has arrived yet.
            pressureService.persistedReadings.collect { snapshot ->
                repository.insert(
                    pressureHpa = snapshot.pressureHpa,
                    altitudeBaroMeters = snapshot.altitudeMeters,
                    altitudeGpsMeters = _gpsAltitude.value,
                    seaLevelPressure = snapshot.seaLevelPressureHpa,
                    isCalibrated = _isCalibrated.value,
                    timestampMs = snapshot.timestampMs
                )
                // The widget is refreshed only after the insert returns, so it reads the new row.
                AltitudeWidget().updateAll(appContext)
            }
        }

        locationJob?.cancel()
        locationJob = scope.launch {
            locationProvider.location.collect { location ->
                // Update GPS altitude display (any provider)
                _gpsAltitude.value = if (location?.hasAltitude() == true) location.altitude else _gpsAltitude.value

                // Recalibrate barometer — only when:
                //   1. The fix came from the GPS provider (not network/fused)
                //   2. Fix comes with an altitude
                //   3. At least 10 minutes have passed since the last calibration
                if (location != null && pressureService.isAvailable()) {
                    val isGpsProvider = location.provider == LocationManager.GPS_PROVIDER
                    val hasGpsAltitude = location.hasAltitude()
                    val now = System.currentTimeMillis()
                    // lastCalibrationMs starts at 0, so the first altitude-bearing GPS fix after
                    // construction calibrates at once because elapsed is then the whole epoch
                    // time.
                    val elapsed = now - lastCalibrationMs

                    if (isGpsProvider && hasGpsAltitude && elapsed >= RECALIBRATION_INTERVAL_MS) {
                        pressureService.calibrateFromGpsAltitude(location.altitude)
                        lastCalibrationMs = now
                        _isCalibrated.value = true
                        // Persisting the new sea-level pressure lets the next start() restore it
                        // before any sensor reading.
                        userPreferences.calibratedSeaLevelPressure = pressureService.seaLevelPressure
                    }
                }
            }
        }
    }

    /** Manually calibrate using a known altitude (e.g. from GPS lock) */
    fun calibrateManually(knownAltitudeMeters: Double) {
        pressureService.calibrateFromGpsAltitude(knownAltitudeMeters)
        // Manual calibration also restarts the 10-minute window, so automatic GPS recalibration
        // cannot replace it for the next 600,000 ms.
        lastCalibrationMs = System.currentTimeMillis()
        _isCalibrated.value = true
        userPreferences.calibratedSeaLevelPressure = pressureService.seaLevelPressure
    }

    /** Clear today's min/max so they reflect the current altitude going forward */
    fun resetMinMax() {
        // Runs in viewModelScope rather than the start() scope, so stop() does not cancel it.
        viewModelScope.launch { repository.resetToday() }
    }

    /** Stop all sensors */
    fun stop() {
        // Calling stop() more than once is a no-op for null jobs. onCleared relies on this.
        sensorStartJob?.cancel()
        sensorStartJob = null
        locationProvider.stopUpdates()
        pressureService.stop()
        locationJob?.cancel()
        persistJob?.cancel()
        locationJob = null
        persistJob = null
    }

    override fun onCleared() {
        super.onCleared()
        stop()
    }
}
