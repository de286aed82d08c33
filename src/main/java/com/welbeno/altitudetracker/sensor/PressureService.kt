package com.welbeno.altitudetracker.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.welbeno.altitudetracker.model.PressureTrend
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.pow

/**
 * PressureService reads barometric pressure from the device sensor,
 * calculates real-time altitude, and maintains a pressure history buffer
 * for pressure trend analysis.
 */
class PressureService(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val pressureSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

    private val _pressureHpa = MutableStateFlow(0f)
    val pressureHpa: StateFlow<Float> = _pressureHpa.asStateFlow()

    private val _altitudeMeters = MutableStateFlow(0f)
    val altitudeMeters: StateFlow<Float> = _altitudeMeters.asStateFlow()

    /** True after several consecutive zero readings from the sensor. */
    private val _isSensorBlocked = MutableStateFlow(false)
    val isSensorBlocked: StateFlow<Boolean> = _isSensorBlocked.asStateFlow()

    private val _pressureTrend = MutableStateFlow(PressureTrend())
    val pressureTrend: StateFlow<PressureTrend> = _pressureTrend.asStateFlow()

    private val _persistedReadings = MutableSharedFlow<ReadingSnapshot>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val persistedReadings: SharedFlow<ReadingSnapshot> = _persistedReadings.asSharedFlow()

    /** Sea-level reference pressure for altitude calculation (hPa). */
    var seaLevelPressure: Float = SensorManager.PRESSURE_STANDARD_ATMOSPHERE
        set(value) {
            field = value
            // Recalculate immediately when the reference changes
            val currentHpa = _pressureHpa.value
            // Until the first reading, altitude stays at 0.
            if (currentHpa > 0f) {
                _altitudeMeters.value = SensorManager.getAltitude(field, currentHpa)
            }
        }

    private val historyBuffer = PressureHistoryBuffer()

    fun isAvailable(): Boolean = pressureSensor != null

    fun start() {
        pressureSensor?.let {
            // Without a pressure sensor, start does nothing and all flows keep their initial
            // values.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    /**
     * Seeding leaves the throttle clock alone, so the next live reading is still buffered at once.
     */
    fun seedHistory(entries: List<Pair<Long, Float>>) {
        entries.forEach { (timestampMs, pressureHpa) ->
            historyBuffer.add(pressureHpa, timestampMs)
        }
        _pressureTrend.value = historyBuffer.calculateTrend()
    }

    /**
     * Calibrate sea-level pressure from a known GPS altitude at the current pressure reading.
     * Uses the international barometric formula:
     *   P0 = P / (1 - h / 44330) ^ 5.255
     */
    fun calibrateFromGpsAltitude(gpsAltitudeMeters: Double) {
        val currentHpa = _pressureHpa.value
        // With no reading yet, calibration is skipped.
        if (currentHpa <= 0f) return
        val exponent = 5.255
        val factor = 1.0 - (gpsAltitudeMeters / 44330.0)
        // At or above 44330 m the base is zero or negative, and a fractional power of it is not
        // usable.
        if (factor <= 0) return
        // Example: at 443.3 m the factor is 0.99 and 0.99^5.255 ≈ 0.9486, so a 950 hPa reading
        // gives P0 ≈ 1001.5 hPa.
        val computedP0 = currentHpa / factor.pow(exponent).toFloat()
        // Out-of-range results are dropped and the previous reference is kept.
        if (computedP0 in 900f..1100f) {
            seaLevelPressure = computedP0
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_PRESSURE) return
        val hpa = event.values[0]

        // Zero readings count towards declaring the sensor blocked
        if (hpa == 0f) {
            consecutiveZeroCount++
            if (consecutiveZeroCount >= 3) _isSensorBlocked.value = true
            // Zero readings leave the pressure, altitude, filter and history untouched. The
            // blocked flag clears only on the next non-zero reading.
            return
        }
        consecutiveZeroCount = 0
        _isSensorBlocked.value = false

        // Exponential moving average filter
        if (!hasInitialPressure) {
            filteredHpa = hpa
            hasInitialPressure = true
        } else {
            // Example: filtered 1000.0 and raw 1002.0 give 1000.3.
            filteredHpa += (hpa - filteredHpa) * PRESSURE_FILTER_ALPHA
        }

        _pressureHpa.value = filteredHpa

        val altM = SensorManager.getAltitude(seaLevelPressure, filteredHpa)
        _altitudeMeters.value = altM

        // Add to history buffer and recalculate trend
        val nowMs = System.currentTimeMillis()

        // Throttle buffer updates to once every 30 seconds
        if (nowMs - lastBufferUpdateMs >= BUFFER_INTERVAL_MS) {
            lastBufferUpdateMs = nowMs
            // The history buffer and the persisted snapshot take the raw reading, not the smoothed
            // one, so trends and stored altitudes follow the sensor directly.
            historyBuffer.add(hpa, nowMs)
            _pressureTrend.value = historyBuffer.calculateTrend()
            // With DROP_OLDEST, tryEmit never fails. With no replay, a collector misses snapshots
            // emitted before it subscribed.
            _persistedReadings.tryEmit(
                ReadingSnapshot(
                    timestampMs = nowMs,
                    pressureHpa = hpa,
                    altitudeMeters = SensorManager.getAltitude(seaLevelPressure, hpa),
                    seaLevelPressureHpa = seaLevelPressure
                )
            )
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No-op
    }

    data class ReadingSnapshot(
        val timestampMs: Long,
        val pressureHpa: Float,
        val altitudeMeters: Float,
        val seaLevelPressureHpa: Float
    )

    /** Number of consecutive zero readings before declaring the sensor blocked. */
    private var consecutiveZeroCount: Int = 0

    /** Exponential filter state for smoothing noisy pressure readings. */
    private var filteredHpa: Float = 0f
    private var hasInitialPressure: Boolean = false
    private var lastBufferUpdateMs: Long = 0L

    companion object {
        private const val BUFFER_INTERVAL_MS = 30_000L // 30 seconds
        private const val PRESSURE_FILTER_ALPHA = 0.15f // lower = steadier
    }
}
