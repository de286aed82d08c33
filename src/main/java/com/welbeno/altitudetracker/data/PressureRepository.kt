package com.welbeno.altitudetracker.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Stores and queries pressure readings. All database work runs on the IO dispatcher. The observe*
 * flows emit again after every insert, reset or cleanup made through any repository instance.
 */
class PressureRepository(private val dao: PressureReadingDao) {

    suspend fun insert(
        pressureHpa: Float,
        altitudeBaroMeters: Float,
        altitudeGpsMeters: Double?,
        seaLevelPressure: Float,
        isCalibrated: Boolean,
        timestampMs: Long = System.currentTimeMillis(),
        isBackground: Boolean = false,
    ) {
        withContext(Dispatchers.IO) {
            dao.insert(
                PressureReading(
                    timestampMs = timestampMs,
                    pressureHpa = pressureHpa,
                    altitudeMeters = altitudeBaroMeters,
                    altitudeGpsMeters = altitudeGpsMeters,
                    seaLevelPressure = seaLevelPressure,
                    isCalibrated = isCalibrated,
                    isBackground = isBackground,
                )
            )
        }
        changes.update { it + 1 }
    }

    /** Readings of the last [hours] hours, oldest first. */
    suspend fun getLastHours(hours: Int): List<PressureReading> =
        withContext(Dispatchers.IO) { dao.getSince(hoursAgo(hours)) }

    fun observeLastHours(hours: Int): Flow<List<PressureReading>> =
        changes.map { dao.getSince(hoursAgo(hours)) }.flowOn(Dispatchers.IO)

    fun observeMinAltitudeToday(): Flow<Float?> =
        changes.map { dao.minAltitudeSince(minMaxWindowStart()) }.flowOn(Dispatchers.IO)

    fun observeMaxAltitudeToday(): Flow<Float?> =
        changes.map { dao.maxAltitudeSince(minMaxWindowStart()) }.flowOn(Dispatchers.IO)

    /** Today's min/max start again from the readings stored after now; the readings stay. */
    suspend fun resetToday() {
        withContext(Dispatchers.IO) { dao.setMinMaxResetAtMs(System.currentTimeMillis()) }
        changes.update { it + 1 }
    }

    suspend fun cleanupOldEntries(days: Int) {
        withContext(Dispatchers.IO) {
            dao.deleteOlderThan(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000)
        }
        changes.update { it + 1 }
    }

    private fun hoursAgo(hours: Int): Long = System.currentTimeMillis() - hours * 60L * 60 * 1000

    private fun minMaxWindowStart(): Long {
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return maxOf(startOfDay, dao.getMinMaxResetAtMs())
    }

    companion object {
        /** Bumped on every write, so each observer queries again. */
        private val changes = MutableStateFlow(0L)
    }
}
