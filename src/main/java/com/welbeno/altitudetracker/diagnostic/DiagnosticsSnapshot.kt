/*
 * Holds one moment's app, device, pressure, compass, location, worker and recent-reading data as
 * an immutable value and renders it as indented JSON. Each nested data class is one section, and
 * toJson turns each section into its own JSONObject in a fixed order, with the readings in an
 * array. Nullable fields are written as explicit JSON null instead of being dropped, so the output
 * always has the same set of keys.
 */
package com.welbeno.altitudetracker.diagnostic

import org.json.JSONArray
import org.json.JSONObject

/**
 * A point-in-time snapshot of diagnostic data, serializable to JSON
 * via [toJson].
 */
data class DiagnosticsSnapshot(
    val capturedAtMs: Long,
    val app: AppInfo,
    val device: DeviceInfo,
    val pressure: PressureInfo,
    val compass: CompassInfo,
    val location: LocationInfo,
    val worker: WorkerInfo,
    val recentReadings: List<ReadingRow>,
) {

    /**
     * Builds the whole tree and then prints it once, so the key order in each object follows the
     * put calls below. Calling it again on the same snapshot gives the same text.
     */
    fun toJson(): String {
        val root = JSONObject()
        root.put("capturedAtMs", capturedAtMs)

        val appJson = JSONObject()
        appJson.put("versionName", app.versionName)
        appJson.put("versionCode", app.versionCode)
        appJson.put("packageName", app.packageName)
        root.put("app", appJson)

        val deviceJson = JSONObject()
        deviceJson.put("model", device.model)
        deviceJson.put("osVersion", device.osVersion)
        deviceJson.put("osSdk", device.osSdk)
        // Android's JSONObject.put removes the key when given a Kotlin null, so JSONObject.NULL
        // keeps "batteryLevelPct" present with the value null.
        deviceJson.put("batteryLevelPct", device.batteryLevelPct ?: JSONObject.NULL)
        deviceJson.put("isBatteryLow", device.isBatteryLow ?: JSONObject.NULL)
        deviceJson.put("isIdleMode", device.isIdleMode ?: JSONObject.NULL)
        deviceJson.put("isPowerSaveMode", device.isPowerSaveMode ?: JSONObject.NULL)
        root.put("device", deviceJson)

        val pressureJson = JSONObject()
        pressureJson.put("sensorAvailable", pressure.sensorAvailable)
        pressureJson.put("dbTotalReadings", pressure.dbTotalReadings)
        pressureJson.put("dbLast24hCount", pressure.dbLast24hCount)
        pressureJson.put("dbLast3hCount", pressure.dbLast3hCount)
        pressureJson.put("dbLast1hCount", pressure.dbLast1hCount)
        pressureJson.put("dbLast3hForegroundCount", pressure.dbLast3hForegroundCount)
        pressureJson.put("dbLast3hBackgroundCount", pressure.dbLast3hBackgroundCount)
        pressureJson.put(
            "latestReadingAgeMs",
            pressure.latestReadingAgeMs ?: JSONObject.NULL
        )
        pressureJson.put("bufferSize", pressure.bufferSize)
        pressureJson.put("trendSeverity", pressure.trendSeverity)
        pressureJson.put("trendDirection", pressure.trendDirection)
        // Widening Float to Double keeps the float's binary value, so 0.1f prints as
        // 0.10000000149011612 rather than 0.1. A missing delta becomes JSON null.
        pressureJson.put("trendDelta1h", pressure.trendDelta1h?.toDouble() ?: JSONObject.NULL)
        pressureJson.put("trendDelta3h", pressure.trendDelta3h?.toDouble() ?: JSONObject.NULL)
        pressureJson.put(
            "trendDelta1hActualPeriodMs",
            pressure.trendDelta1hActualPeriodMs ?: JSONObject.NULL
        )
        pressureJson.put(
            "trendDelta3hActualPeriodMs",
            pressure.trendDelta3hActualPeriodMs ?: JSONObject.NULL
        )
        // put(String, double) throws JSONException for NaN or infinite values, so a NaN pressure
        // or azimuth makes toJson fail instead of writing a value.
        pressureJson.put("currentHpa", pressure.currentHpa.toDouble())
        pressureJson.put(
            "calibratedSeaLevelPressureHpa",
            pressure.calibratedSeaLevelPressureHpa.toDouble()
        )
        root.put("pressure", pressureJson)

        val compassJson = JSONObject()
        compassJson.put("sensorAvailable", compass.sensorAvailable)
        compassJson.put("indoorMode", compass.indoorMode)
        compassJson.put("isSensorBlocked", compass.isSensorBlocked)
        compassJson.put("needsCalibration", compass.needsCalibration)
        compassJson.put("azimuthDeg", compass.azimuthDeg.toDouble())
        root.put("compass", compassJson)

        val locationJson = JSONObject()
        // A null provider or fix age stays in the output as an explicit null, as in the device
        // section.
        locationJson.put("latestProvider", location.latestProvider ?: JSONObject.NULL)
        locationJson.put("latestFixAgeMs", location.latestFixAgeMs ?: JSONObject.NULL)
        locationJson.put("latestHasAltitude", location.latestHasAltitude)
        locationJson.put(
            "latestAltitudeMeters",
            location.latestAltitudeMeters ?: JSONObject.NULL
        )
        // The accuracy is a Float and goes through the same widening as the pressure deltas. The
        // altitude above is already a Double and is put unchanged.
        locationJson.put(
            "latestAccuracyMeters",
            location.latestAccuracyMeters?.toDouble() ?: JSONObject.NULL
        )
        root.put("location", locationJson)

        val workerJson = JSONObject()
        workerJson.put("uniqueName", worker.uniqueName)
        workerJson.put("state", worker.state)
        workerJson.put("runAttemptCount", worker.runAttemptCount)
        // Both worker ages are nullable and are written as null when unknown.
        workerJson.put("lastRunAgeMs", worker.lastRunAgeMs ?: JSONObject.NULL)
        workerJson.put("nextScheduleAgeMs", worker.nextScheduleAgeMs ?: JSONObject.NULL)
        root.put("worker", workerJson)

        // Rows keep the list's order, and an empty recentReadings produces "recentReadings": [].
        val readings = JSONArray()
        for (r in recentReadings) {
            val readingJson = JSONObject()
            readingJson.put("timestampMs", r.timestampMs)
            readingJson.put("pressureHpa", r.pressureHpa.toDouble())
            readingJson.put("altitudeMeters", r.altitudeMeters.toDouble())
            readingJson.put("isBackground", r.isBackground)
            readings.put(readingJson)
        }
        root.put("recentReadings", readings)

        // The argument 2 indents each nesting level by two spaces, so the result spans many lines
        // rather than being one compact line.
        return root.toString(2)
    }

    data class AppInfo(
        val versionName: String,
        val versionCode: Int,
        val packageName: String,
    )

    /**
     * Battery level and the three power flags are nullable, so each one can be absent on its own.
     */
    data class DeviceInfo(
        val model: String,
        val osVersion: String,
        val osSdk: Int,
        val batteryLevelPct: Int?,
        val isBatteryLow: Boolean?,
        val isIdleMode: Boolean?,
        val isPowerSaveMode: Boolean?,
    )

    /**
     * The trend delta and actual-period fields are nullable, but currentHpa and
     * calibratedSeaLevelPressureHpa are not, so those two are always written as numbers.
     */
    data class PressureInfo(
        val sensorAvailable: Boolean,
        val dbTotalReadings: Int,
        val dbLast24hCount: Int,
        val dbLast3hCount: Int,
        val dbLast1hCount: Int,
        val dbLast3hForegroundCount: Int,
        val dbLast3hBackgroundCount: Int,
        val latestReadingAgeMs: Long?,
        val bufferSize: Int,
        val trendSeverity: String,
        val trendDirection: String,
        val trendDelta1h: Float?,
        val trendDelta3h: Float?,
        val trendDelta1hActualPeriodMs: Long?,
        val trendDelta3hActualPeriodMs: Long?,
        val currentHpa: Float,
        val calibratedSeaLevelPressureHpa: Float,
    )

    /**
     * All five compass fields are non-null, so this section never contains JSON null.
     */
    data class CompassInfo(
        val sensorAvailable: Boolean,
        val indoorMode: Boolean,
        val isSensorBlocked: Boolean,
        val needsCalibration: Boolean,
        val azimuthDeg: Float,
    )

    /**
     * latestHasAltitude is a separate non-null flag that sits alongside the nullable
     * latestAltitudeMeters.
     */
    data class LocationInfo(
        val latestProvider: String?,
        val latestFixAgeMs: Long?,
        val latestHasAltitude: Boolean,
        val latestAltitudeMeters: Double?,
        val latestAccuracyMeters: Float?,
    )

    /**
     * state and uniqueName are written as the strings given, and runAttemptCount as an int.
     */
    data class WorkerInfo(
        val uniqueName: String,
        val state: String,
        val runAttemptCount: Int,
        val lastRunAgeMs: Long?,
        val nextScheduleAgeMs: Long?,
    )

    /**
     * Each row becomes one object in recentReadings, and its two Float values are widened to
     * Double.
     */
    data class ReadingRow(
        val timestampMs: Long,
        val pressureHpa: Float,
        val altitudeMeters: Float,
        val isBackground: Boolean,
    )
}
