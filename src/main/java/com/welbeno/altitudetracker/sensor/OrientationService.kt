/*
 * Turns rotation-vector, game-rotation-vector or accelerometer-plus-magnetometer readings into a
 * smoothed heading and tilt, published as StateFlows. start, stop and setIndoorMode pick and
 * register the sensors. Rotation-vector and accelerometer events become a rotation matrix in
 * onSensorChanged, and processMatrix remaps it for the display rotation, adds the declination
 * stored by updateLocation unless indoor, and low-pass filters both angles. The matrix buffers and
 * hasInitialValue are shared across callbacks, and hasInitialValue is reset whenever registration
 * changes so the next reading is taken unfiltered. Magnetometer samples also drive the blocked
 * flag, and accuracy callbacks drive the calibration flag.
 */
package com.welbeno.altitudetracker.sensor

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.view.Surface
import android.view.WindowManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.acos

/**
 * Reads the rotation vector sensor and exposes azimuth + tilt as StateFlows.
 *
 * Indoor mode:
 *   - Uses TYPE_GAME_ROTATION_VECTOR (no magnetometer = no drift, stable heading)
 *   - Zeroes magnetic declination (no geographic true north needed)
 *   - Azimuth becomes a relative heading
 *
 * Outdoor mode:
 *   - Uses TYPE_ROTATION_VECTOR (absolute compass heading with magnetometer)
 *   - Applies magnetic declination for true-north heading
 */
class OrientationService(private val context: Context) : SensorEventListener {

    companion object {
        /**
         * Fraction of the shortest-arc difference applied per event; heading 10 with target 30
         * moves to 13.
         */
        private const val FILTER_ALPHA = 0.15f
        /**
         * Smaller than FILTER_ALPHA, so tilt settles more slowly; from 0 toward 90 the first step
         * reaches 7.2.
         */
        private const val TILT_ALPHA = 0.08f
    }

    private val sensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationVectorSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val gameRotationVectorSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val accelerometer: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * Fixed at construction; when false and the game sensor path is not taken, registerSensors
     * falls back to accelerometer plus magnetometer.
     */
    private val useRotationVector = rotationVectorSensor != null

    /**
     * The game rotation vector is not counted here, so a device with only that sensor reports
     * false even though indoor mode could use it.
     */
    val isAvailable: Boolean
        get() = rotationVectorSensor != null || (accelerometer != null && magnetometer != null)

    private val _azimuthDegrees = MutableStateFlow(0f)
    val azimuthDegrees: StateFlow<Float> = _azimuthDegrees.asStateFlow()

    private val _tiltDegrees = MutableStateFlow(0f)
    val tiltDegrees: StateFlow<Float> = _tiltDegrees.asStateFlow()

    private val _isSensorBlocked = MutableStateFlow(false)
    val isSensorBlocked: StateFlow<Boolean> = _isSensorBlocked.asStateFlow()

    private val _needsCalibration = MutableStateFlow(false)
    val needsCalibration: StateFlow<Boolean> = _needsCalibration.asStateFlow()

    private val _debugInfo = MutableStateFlow(OrientationDebugInfo())
    val debugInfo: StateFlow<OrientationDebugInfo> = _debugInfo.asStateFlow()

    /**
     * While false, processMatrix takes the next azimuth directly instead of sweeping slowly away
     * from a stale value.
     */
    private var hasInitialValue = false
    /**
     * Counts consecutive all-zero magnetometer samples; checkSensorBlocked resets it on any
     * non-zero sample.
     */
    private var consecutiveZeroCount = 0
    private var running = false

    /**
     * Reused on every event; gravity and geomagnetic keep the latest sample of each sensor so the
     * fallback can combine them.
     */
    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)

    /** Magnetic declination in degrees. 0 = magnetic north == true north. */
    @Volatile
    private var declinationDeg: Float = 0f

    /** When true: use game rotation vector, skip declination, relative heading. */
    @Volatile
    private var indoorMode: Boolean = false

    fun setIndoorMode(enabled: Boolean) {
        // Returning early avoids re-registering, which would also reset the filter for no reason.
        if (indoorMode == enabled) return
        indoorMode = enabled
        if (running) {
            // Re-register with new sensor type
            sensorManager.unregisterListener(this)
            // A relative game heading and an absolute compass heading must not be blended, so the
            // filter restarts.
            hasInitialValue = false
            registerSensors()
        }
    }

    fun start() {
        hasInitialValue = false
        running = true
        registerSensors()
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        running = false
    }

    private fun registerSensors() {
        // Indoor with a game sensor registers only that sensor and returns; indoor without one
        // falls through to the outdoor choice.
        val sensor = if (indoorMode && gameRotationVectorSensor != null) {
            sensorManager.registerListener(
                this,
                gameRotationVectorSensor,
                SensorManager.SENSOR_DELAY_GAME
            )
            return
        } else if (useRotationVector) {
            rotationVectorSensor
        } else {
            null
        }

        if (sensor != null) {
            sensorManager.registerListener(
                this,
                sensor,
                SensorManager.SENSOR_DELAY_GAME
            )
        } else {
            // Each fallback sensor that exists is registered at UI rate; handleFallback needs
            // readings from both before it can produce a matrix.
            accelerometer?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
            magnetometer?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    /**
     * Call with latest GPS location to compute magnetic declination.
     * In indoor mode, declination is not applied.
     */
    fun updateLocation(location: Location?) {
        // A null location resets declination to 0, so outdoor headings become magnetic rather than
        // true.
        declinationDeg = if (location != null) {
            // A location without altitude is treated as sea level.
            val altitude = if (location.hasAltitude()) location.altitude.toFloat() else 0f
            val gmf = GeomagneticField(
                location.latitude.toFloat(),
                location.longitude.toFloat(),
                altitude,
                System.currentTimeMillis()
            )
            gmf.declination
        } else {
            0f
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_GAME_ROTATION_VECTOR -> handleRotationVector(event)
            Sensor.TYPE_ACCELEROMETER -> {
                // Only accelerometer events trigger a fallback heading update; magnetometer events
                // just store their values and run the blocked check.
                System.arraycopy(event.values, 0, gravity, 0, 3)
                handleFallback()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3)
                checkSensorBlocked()
            }
        }
    }

    private fun handleRotationVector(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
        processMatrix(rotationMatrix)
    }

    private fun handleFallback() {
        // getRotationMatrix returns false when it cannot build a matrix, for example before any
        // magnetometer sample arrives while geomagnetic is still all zero; then nothing is
        // published.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            processMatrix(rotationMatrix)
        }
    }

    private fun checkSensorBlocked() {
        // Three zero samples in a row set the flag, and any non-zero sample clears it.
        val allZero = geomagnetic[0] == 0f && geomagnetic[1] == 0f && geomagnetic[2] == 0f
        if (allZero) {
            consecutiveZeroCount++
            if (consecutiveZeroCount >= 3) _isSensorBlocked.value = true
        } else {
            consecutiveZeroCount = 0
            _isSensorBlocked.value = false
        }
    }

    private fun processMatrix(matrix: FloatArray) {
        // Element 8 is the cosine of the angle between the device z axis and world up, read before
        // remapping so tilt ignores display rotation.
        val cosInclination = matrix[8]
        val rotation = getDisplayRotation()

        // The axis pair makes the azimuth follow the screen's current top edge; ROTATION_0 leaves
        // the axes as they are.
        val pair = when (rotation) {
            Surface.ROTATION_90 ->
                SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 ->
                SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 ->
                SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> // ROTATION_0
                SensorManager.AXIS_X to SensorManager.AXIS_Y
        }

        SensorManager.remapCoordinateSystem(matrix, pair.first, pair.second, remappedMatrix)
        SensorManager.getOrientation(remappedMatrix, orientation)

        // Raw azimuth: compass heading, range [0, 360)
        val magneticAzimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f

        // Indoor mode: no declination correction (no geographic true north needed)
        val activeDeclination = if (indoorMode) 0f else declinationDeg
        // Adding 360 before the modulo handles wrap both ways: 355 + 10 gives 5, and 3 − 10 gives
        // 353.
        val trueNorthAzimuth = (magneticAzimuth + activeDeclination + 360f) % 360f

        // Low-pass filter with circular handling
        if (!hasInitialValue) {
            _azimuthDegrees.value = trueNorthAzimuth
            hasInitialValue = true
        } else {
            _azimuthDegrees.value = lowPassCircular(
                current = _azimuthDegrees.value,
                target = trueNorthAzimuth
            )
        }

        // Vertical tilt
        val inclinationDeg = Math.toDegrees(
            acos(cosInclination.coerceIn(-1f, 1f)).toDouble()
        ).toFloat()
        // Tilt needs no wrap handling because acos yields 0 to 180: 0 when lying face up, 90 when
        // upright.
        _tiltDegrees.value = _tiltDegrees.value +
                TILT_ALPHA * (inclinationDeg - _tiltDegrees.value)

        // sensorType repeats the choice made in registerSensors.
        _debugInfo.value = OrientationDebugInfo(
            rawAzimuthDeg = trueNorthAzimuth,
            filteredAzimuthDeg = _azimuthDegrees.value,
            matrix8 = cosInclination,
            isRemapped = rotation != Surface.ROTATION_0,
            sensorType = if (indoorMode && gameRotationVectorSensor != null) "GameRotVec"
                           else if (useRotationVector) "RotVec" else "Accel+Mag",
            declinationDeg = activeDeclination,
            displayRotation = rotation
        )
    }

    @Suppress("DEPRECATION")
    private fun getDisplayRotation(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Falls back to ROTATION_0 when the context has no display.
        context.display?.rotation ?: Surface.ROTATION_0
    } else {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm?.defaultDisplay?.rotation ?: Surface.ROTATION_0
    }

    /**
     * Circular low-pass filter for angles.
     * Handles the 0/360 boundary by taking the shortest arc.
     */
    private fun lowPassCircular(current: Float, target: Float): Float {
        // Wrapping delta into [-180, 180] picks the shorter arc: with current 350 and target 10,
        // delta −340 becomes 20 and the result is 353.
        var delta = target - current
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f
        val filtered = current + FILTER_ALPHA * delta
        // Re-wraps results that cross 0: with current 1 and target 350, delta becomes −11,
        // filtered −0.65, returned 359.35.
        return (filtered + 360f) % 360f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // The game sensor uses no magnetometer, so calibration is never requested indoors.
        if (indoorMode) {
            _needsCalibration.value = false
            return
        }
        if (sensor?.type == Sensor.TYPE_MAGNETIC_FIELD ||
            sensor?.type == Sensor.TYPE_ROTATION_VECTOR
        ) {
            // Accuracy LOW or worse sets the flag, and a later higher accuracy clears it; other
            // sensor types leave it unchanged.
            _needsCalibration.value = accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW
        }
    }
}
