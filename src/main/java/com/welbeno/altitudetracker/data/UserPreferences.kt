/*
 * Stores app settings in one private SharedPreferences file and exposes theme, compass debug,
 * indoor mode, storm alert and widget opacity as StateFlows that the UI can collect. Each flow is
 * seeded from storage at construction, and each setter writes the value and then pushes it into
 * its flow. Flows change only through these setters. Calibration pressure, last location, last
 * storm alert time and widget font size have no flow and are read from storage on every call.
 * Callers obtain the shared instance through getInstance.
 */
package com.welbeno.altitudetracker.data

import android.content.Context
import android.content.SharedPreferences
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UserPreferences private constructor(context: Context) {

    /**
     * The application context is used so that the long-lived singleton does not hold on to an
     * Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "altitude_tracker_prefs", Context.MODE_PRIVATE
        )

    /**
     * This must stay below prefs, because property initializers run top to bottom and the read
     * helpers need prefs to be set already.
     */
    private val _themeMode = MutableStateFlow(readThemeMode())
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _showCompassDebug = MutableStateFlow(readCompassDebug())
    val showCompassDebug: StateFlow<Boolean> = _showCompassDebug.asStateFlow()

    private val _indoorMode = MutableStateFlow(readIndoorMode())
    val indoorMode: StateFlow<Boolean> = _indoorMode.asStateFlow()

    private val _stormAlertEnabled = MutableStateFlow(readStormAlertEnabled())
    val stormAlertEnabled: StateFlow<Boolean> = _stormAlertEnabled.asStateFlow()

    fun setThemeMode(mode: ThemeMode) {
        // apply writes to disk in the background, and the flow is updated at once, so observers
        // see the new mode before the write finishes.
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
        _themeMode.value = mode
    }

    private fun readThemeMode(): ThemeMode {
        val stored = prefs.getString(KEY_THEME_MODE, ThemeMode.SYSTEM.name)
        return try {
            ThemeMode.valueOf(stored ?: ThemeMode.SYSTEM.name)
        } catch (_: Throwable) {
            // Unbekannter Wert in den SharedPreferences → sicherer Fallback.
            ThemeMode.SYSTEM
        }
    }

    /** Aktuell kalibrierter Mean-Sea-Level-Druck in hPa. */
    var calibratedSeaLevelPressure: Float
        get() {
            // The value -1f marks "never calibrated", so the getter falls back to the standard
            // atmosphere of 1013.25 hPa.
            val stored = prefs.getFloat(KEY_QNH, -1f)
            return if (stored > 0f) stored else SensorManager.PRESSURE_STANDARD_ATMOSPHERE
        }
        set(value) {
            // The bounds are inclusive, and values outside them are dropped silently. For example,
            // 850f leaves the previously stored pressure in place.
            if (value in 900f..1100f) {
                prefs.edit().putFloat(KEY_QNH, value).apply()
            }
        }

    /**
     * True, wenn mindestens eine Kalibrierung gespeichert ist.
     */
    fun hasCalibration(): Boolean = prefs.getFloat(KEY_QNH, -1f) > 0f

    /**
     * Letzte bekannte Position speichern.
     */
    fun saveLastLocation(lat: Double, lon: Double, altitudeMeters: Double) {
        // The values are narrowed to Float, which keeps about seven significant digits. A latitude
        // of 48.137154 is stored as roughly 48.13715.
        prefs.edit()
            .putFloat(KEY_LAST_LAT, lat.toFloat())
            .putFloat(KEY_LAST_LON, lon.toFloat())
            .putFloat(KEY_LAST_ALT, altitudeMeters.toFloat())
            .apply()
    }

    fun getLastLocation(): Triple<Double, Double, Double>? {
        // Float.MIN_VALUE, the smallest positive float, serves as the "nothing saved" marker. Only
        // latitude is checked, so a missing longitude or altitude reads as 0.
        val lat = prefs.getFloat(KEY_LAST_LAT, Float.MIN_VALUE)
        if (lat == Float.MIN_VALUE) return null
        val lon = prefs.getFloat(KEY_LAST_LON, 0f)
        val alt = prefs.getFloat(KEY_LAST_ALT, 0f)
        return Triple(lat.toDouble(), lon.toDouble(), alt.toDouble())
    }

    // ----- Debug Toggle -----

    fun setShowCompassDebug(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_COMPASS_DEBUG, enabled).apply()
        _showCompassDebug.value = enabled
    }

    private fun readCompassDebug(): Boolean {
        return prefs.getBoolean(KEY_COMPASS_DEBUG, false)
    }

    // ----- Indoor Mode Toggle -----

    /**
     * Indoor-Modus ein- oder ausschalten.
     */
    fun setIndoorMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INDOOR_MODE, enabled).apply()
        _indoorMode.value = enabled
    }

    private fun readIndoorMode(): Boolean {
        return prefs.getBoolean(KEY_INDOOR_MODE, false)
    }

    fun setStormAlertEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_STORM_ALERT_ENABLED, enabled).apply()
        _stormAlertEnabled.value = enabled
    }

    private fun readStormAlertEnabled(): Boolean {
        return prefs.getBoolean(KEY_STORM_ALERT_ENABLED, true)
    }

    /**
     * This reads storage directly rather than the flow, so callers need no collector.
     */
    fun isStormAlertEnabled(): Boolean = readStormAlertEnabled()

    /**
     * Returns 0L when no alert has ever been recorded.
     */
    fun getLastStormAlertAtMs(): Long = prefs.getLong(KEY_LAST_STORM_ALERT_AT, 0L)

    fun setLastStormAlertAtMs(timestampMs: Long) {
        prefs.edit().putLong(KEY_LAST_STORM_ALERT_AT, timestampMs).apply()
    }

    // ----- Home-Screen Widget -----

    private val _widgetOpacity = MutableStateFlow(readWidgetOpacity())
    val widgetOpacity: StateFlow<WidgetOpacity> = _widgetOpacity.asStateFlow()

    fun setWidgetOpacity(opacity: WidgetOpacity) {
        // Unlike the other setters, commit blocks until the value is written to disk.
        prefs.edit().putString(KEY_WIDGET_OPACITY, opacity.name).commit()
        _widgetOpacity.value = opacity
    }

    /** Synchroner Getter. */
    fun getWidgetOpacityValue(): WidgetOpacity = readWidgetOpacity()

    private fun readWidgetOpacity(): WidgetOpacity {
        val stored = prefs.getString(KEY_WIDGET_OPACITY, WidgetOpacity.FULL.name)
        return try {
            WidgetOpacity.valueOf(stored ?: WidgetOpacity.FULL.name)
        } catch (_: Throwable) {
            WidgetOpacity.FULL
        }
    }

    /**
     * Font size has no flow, so observers must call getWidgetFontSize again to see a change.
     */
    fun setWidgetFontSize(size: WidgetFontSize) {
        prefs.edit().putString(KEY_WIDGET_FONT_SIZE, size.name).commit()
    }

    fun getWidgetFontSize(): WidgetFontSize {
        val stored = prefs.getString(KEY_WIDGET_FONT_SIZE, WidgetFontSize.MEDIUM.name)
        return try {
            WidgetFontSize.valueOf(stored ?: WidgetFontSize.MEDIUM.name)
        } catch (_: Throwable) {
            WidgetFontSize.MEDIUM
        }
    }

    companion object {
        // Keys
        private const val KEY_QNH = "calibrated_qnh_hpa"
        private const val KEY_LAST_LAT = "last_location_lat"
        private const val KEY_LAST_LON = "last_location_lon"
        private const val KEY_LAST_ALT = "last_location_alt"
        private const val KEY_COMPASS_DEBUG = "compass_debug"
        private const val KEY_INDOOR_MODE = "indoor_mode"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_STORM_ALERT_ENABLED = "storm_alert_enabled"
        private const val KEY_LAST_STORM_ALERT_AT = "last_storm_alert_at_ms"

        private const val KEY_WIDGET_OPACITY = "widget_opacity"
        private const val KEY_WIDGET_FONT_SIZE = "widget_font_size"

        /**
         * Volatile makes the assignment in getInstance visible to other threads without taking the
         * lock.
         */
        @Volatile
        private var INSTANCE: UserPreferences? = null

        fun getInstance(context: Context): UserPreferences {
            // The second null check inside the lock stops two racing threads from each creating an
            // instance. Only the context from the first call is ever used.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserPreferences(context).also { INSTANCE = it }
            }
        }
    }
}
