/*
 * Builds a one-shot DiagnosticsSnapshot of app, device, pressure, compass, location and worker
 * state on the IO dispatcher. collect loads the last 24 hours of pressure rows once. From that
 * list it derives the 3 h and 1 h subsets, the newest-row age and the last 50 rows, and it replays
 * the 3 h rows into a fresh PressureHistoryBuffer to get a trend. Battery and WorkManager state
 * come from private helpers. Compass and location fields come only from sensor-presence checks and
 * saved preferences.
 */
package com.welbeno.altitudetracker.diagnostic

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.WorkManager
import com.welbeno.altitudetracker.background.MeasurementScheduler
import com.welbeno.altitudetracker.data.AppDatabase
import com.welbeno.altitudetracker.data.UserPreferences
import com.welbeno.altitudetracker.sensor.PressureHistoryBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 诊断快照采集器 —— 聚合各模块的"当前状态"供导出自检用。
 *
 * 与 [DiagLog]（运行日志）的分工：
 * - DiagLog：随时追加，记录"短期事件流"
 * - DiagnosticsCollector：调一次取一次，返回"此刻的快照"
 *
 * 所有字段都从已有 API 上读，**绝不新建传感器监听器、不新起 Worker**。
 */
object DiagnosticsCollector {

    /**
     * 采集一份诊断快照。
     *
     * - 在 IO 调度器上执行，避免阻塞主线程
     * - 部分字段无法获得时填充为 null / "?"
     */
    suspend fun collect(context: Context): DiagnosticsSnapshot = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // All cut-offs are measured back from the same now; the 24 h bound, for example, is now
        // minus 86,400,000 ms.
        val t24h = now - 24L * 60 * 60 * 1000
        val t3h = now - 3L * 60 * 60 * 1000
        val t1h = now - 60L * 60 * 1000

        val pm = context.packageManager
        // Flags 0 requests no extra package data, and a null versionName becomes "?".
        val pkg = pm.getPackageInfo(context.packageName, 0)
        val versionName = pkg.versionName ?: "?"
        val versionCode = versionCodeCompat(pkg)

        val (batteryLevel, batteryLow) = readBatteryState(context)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Both values stay null when the power service cannot be obtained.
        val deviceIdle = powerManager?.isDeviceIdleMode
        val powerSave = powerManager?.isPowerSaveMode

        // 气压数据（数据库统计）
        val dao = AppDatabase.getInstance(context).pressureReadingDao()
        val countTotal = dao.count()
        // The 3 h, 1 h and age figures below are all filtered from this one list, so rows older
        // than 24 hours never enter them.
        val readings24h = dao.getSince(t24h)
        val readings3h = readings24h.filter { it.timestampMs >= t3h }
        val countLastHour = readings24h.count { it.timestampMs >= t1h }
        // The age comes from the list's last element and is null when no row falls within 24
        // hours.
        val lastReadingAgeMs = readings24h.lastOrNull()?.let { now - it.timestampMs }

        // 趋势：用最近 3 小时数据塞一遍 PressureHistoryBuffer 取快照
        val buffer = PressureHistoryBuffer()
        // A new buffer is created on each call, so the trend reflects only these database rows.
        readings3h.forEach { buffer.add(it.pressureHpa, it.timestampMs) }
        val trend = buffer.calculateTrend()

        // 最近 50 条样本（用于排障时快速看单条数据）
        val recentRows = readings24h.takeLast(50).map {
            DiagnosticsSnapshot.ReadingRow(
                timestampMs = it.timestampMs,
                pressureHpa = it.pressureHpa,
                altitudeMeters = it.altitudeMeters,
                isBackground = it.isBackground
            )
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val userPrefs = UserPreferences.getInstance(context)
        // bufferSize equals the 3 h row count because every such row was added to the buffer; both
        // actual-period fields are always null here.
        val pressureInfo = DiagnosticsSnapshot.PressureInfo(
            sensorAvailable = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null,
            dbTotalReadings = countTotal,
            dbLast24hCount = readings24h.size,
            dbLast3hCount = readings3h.size,
            dbLast1hCount = countLastHour,
            dbLast3hForegroundCount = readings3h.count { !it.isBackground },
            dbLast3hBackgroundCount = readings3h.count { it.isBackground },
            latestReadingAgeMs = lastReadingAgeMs,
            bufferSize = readings3h.size,
            trendSeverity = trend.severity.name,
            trendDirection = trend.direction.name,
            trendDelta1h = trend.delta1h,
            trendDelta3h = trend.delta3h,
            trendDelta1hActualPeriodMs = null,
            trendDelta3hActualPeriodMs = null,
            currentHpa = trend.currentHpa,
            calibratedSeaLevelPressureHpa = userPrefs.calibratedSeaLevelPressure
        )

        // 指南针：旋转矢量传感器，或加速度计 + 磁力计
        val rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
        // The compass counts as available with a rotation vector sensor alone, or with both an
        // accelerometer and a magnetometer.
        val compassAvailable = rotation || (
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null &&
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
            )
        val compassInfo = DiagnosticsSnapshot.CompassInfo(
            sensorAvailable = compassAvailable,
            indoorMode = userPrefs.indoorMode.value,
            // 这些字段需要传感器监听器才有意义，这里只给占位值
            isSensorBlocked = false,
            needsCalibration = false,
            azimuthDeg = 0f
        )

        // 定位：仅读"最近一次保存的位置"
        val savedLoc = userPrefs.getLastLocation()
        // Only the altitude (third element) of the saved location is used; fix age and accuracy
        // are not stored in preferences, so they stay null.
        val locationInfo = DiagnosticsSnapshot.LocationInfo(
            latestProvider = if (savedLoc != null) "saved (SharedPreferences)" else null,
            latestFixAgeMs = null,
            latestHasAltitude = savedLoc != null,
            latestAltitudeMeters = savedLoc?.third,
            latestAccuracyMeters = null
        )

        val workerInfo = readWorkerInfo(context)

        val appInfo = DiagnosticsSnapshot.AppInfo(
            versionName = versionName,
            versionCode = versionCode,
            packageName = context.packageName
        )
        val deviceInfo = DiagnosticsSnapshot.DeviceInfo(
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            osVersion = "Android ${Build.VERSION.RELEASE}",
            osSdk = Build.VERSION.SDK_INT,
            batteryLevelPct = batteryLevel,
            isBatteryLow = batteryLow,
            isIdleMode = deviceIdle,
            isPowerSaveMode = powerSave
        )

        DiagnosticsSnapshot(
            capturedAtMs = now,
            app = appInfo,
            device = deviceInfo,
            pressure = pressureInfo,
            compass = compassInfo,
            location = locationInfo,
            worker = workerInfo,
            recentReadings = recentRows
        )
    }

    /** 读当前电池状态。 */
    private fun readBatteryState(context: Context): Pair<Int?, Boolean?> {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without installing a listener; with no intent, both values are null.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ) ?: return null to null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Uses integer percent, so level 45 of scale 50 gives 90; a missing level or a
        // non-positive scale gives null.
        val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else null
        // The battery is low if the system flag is set or the percent is 15 or less; with no
        // percent and no flag the result is false, not null.
        val isLow = intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false) ||
                (pct != null && pct <= 15)
        return pct to isLow
    }

    /** 读 Worker 当前状态 + 下次调度时间。 */
    private fun readWorkerInfo(context: Context): DiagnosticsSnapshot.WorkerInfo {
        val uniqueName = MeasurementScheduler.WORK_NAME
        return try {
            val wm = WorkManager.getInstance(context)
            // get() blocks the calling IO thread until WorkManager returns the list.
            val infos = wm.getWorkInfosForUniqueWork(uniqueName).get()
            // Only the first entry is reported, and an empty list yields state UNKNOWN.
            val info = infos.firstOrNull()
            if (info == null) {
                DiagnosticsSnapshot.WorkerInfo(
                    uniqueName = uniqueName,
                    state = "UNKNOWN",
                    runAttemptCount = 0,
                    lastRunAgeMs = null,
                    nextScheduleAgeMs = null
                )
            } else {
                val now = System.currentTimeMillis()
                // 反射读取 getNextScheduleTimeMillis；读取失败则留空
                val nextRunAgeMs = try {
                    // The method is looked up by reflection; if it is missing, or the result is
                    // not a Long, the field stays null.
                    val method = info::class.java.getMethod("getNextScheduleTimeMillis")
                    val t = method.invoke(info) as? Long
                    // t is an absolute time in ms, so a value of now plus 60,000 gives 60,000; a
                    // non-positive t gives null.
                    if (t != null && t > 0) t - now else null
                } catch (_: Exception) {
                    null
                }
                DiagnosticsSnapshot.WorkerInfo(
                    uniqueName = uniqueName,
                    state = info.state.name,
                    runAttemptCount = info.runAttemptCount,
                    lastRunAgeMs = null,
                    nextScheduleAgeMs = nextRunAgeMs
                )
            }
        } catch (e: Exception) {
            // Any exception, including one from the blocking get, goes into the state text instead
            // of being thrown.
            DiagnosticsSnapshot.WorkerInfo(
                uniqueName = uniqueName,
                state = "ERROR: ${e.message}",
                runAttemptCount = 0,
                lastRunAgeMs = null,
                nextScheduleAgeMs = null
            )
        }
    }

    /** 兼容 long/int 两种 versionCode 取法。 */
    private fun versionCodeCompat(packageInfo: PackageInfo): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode is narrowed to Int, which keeps only its lower 32 bits.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
    }
}
