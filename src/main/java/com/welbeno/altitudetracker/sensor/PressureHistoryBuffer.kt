package com.welbeno.altitudetracker.sensor

import com.welbeno.altitudetracker.model.PressureTrend
import com.welbeno.altitudetracker.model.TrendDirection
import com.welbeno.altitudetracker.model.TrendSeverity
import kotlin.math.abs

/**
 * Maintains a time-bounded buffer of pressure entries and computes
 * weather trends over 1h and 3h windows.
 *
 * Design: keeps only trend-relevant data (3 hours by default).
 *
 * Thread safety: not thread-safe — caller must synchronize if needed.
 */
class PressureHistoryBuffer(
    private val maxAgeMs: Long = THREE_HOURS_MS
) {

    companion object {
        private const val ONE_HOUR_MS = 3_600_000L
        private const val THREE_HOURS_MS = 10_800_000L
        private const val THRESHOLD_TREND = 0.5f      // hPa — below this is STABLE
        private const val THRESHOLD_MODERATE = 1.0f   // hPa — below this is SLIGHT
        private const val THRESHOLD_STRONG = 3.0f     // hPa — >= 3.0 = STRONG
        private const val MIN_COVERAGE = 0.5          // need >= 50% of window to report
    }

    data class Entry(val timestampMs: Long, val hpa: Float)

    private val entries = mutableListOf<Entry>()

    /** Adds a pressure reading to the buffer and prunes entries older than max age. */
    fun add(hpa: Float, timestampMs: Long = System.currentTimeMillis()) {
        /**
         * Entries are assumed to arrive in time order, so the first is the oldest and the last is
         * the newest.
         */
        entries.add(Entry(timestampMs, hpa))
        // Prune entries older than max age
        val cutoff = timestampMs - maxAgeMs
        /**
         * Pruning is relative to the newest reading's timestamp, not the wall clock.
         */
        entries.removeAll { it.timestampMs < cutoff }
    }

    /** Calculates the current trend based on buffered data. */
    fun calculateTrend(): PressureTrend {
        if (entries.isEmpty()) return PressureTrend()

        val currentHpa = entries.last().hpa
        val now = entries.last().timestampMs

        val delta1h = calculateDelta(now, ONE_HOUR_MS)
        val delta3h = calculateDelta(now, THREE_HOURS_MS)

        // Prefer 3h delta as primary trend; 1h as secondary
        val primaryDelta = delta3h ?: delta1h

        // Reached when neither window has a matching entry.
        if (primaryDelta == null) {
            return PressureTrend(currentHpa = currentHpa)
        }

        // Direction and severity are independent. −0.7 hPa gives FALLING/SLIGHT, 0.3 gives
        // STABLE/SLIGHT, and −3.0 gives FALLING/STRONG.
        val direction = when {
            primaryDelta > THRESHOLD_TREND -> TrendDirection.RISING
            primaryDelta < -THRESHOLD_TREND -> TrendDirection.FALLING
            else -> TrendDirection.STABLE
        }

        val severity = when {
            abs(primaryDelta) < THRESHOLD_MODERATE -> TrendSeverity.SLIGHT
            abs(primaryDelta) < THRESHOLD_STRONG -> TrendSeverity.MODERATE
            else -> TrendSeverity.STRONG
        }

        return PressureTrend(
            direction = direction,
            severity = severity,
            delta1h = delta1h,
            delta3h = delta3h,
            currentHpa = currentHpa
        )
    }

    private fun calculateDelta(nowMs: Long, periodMs: Long): Float? {
        val oldestEntry = entries.firstOrNull() ?: return null

        // Need sufficient coverage of the time window
        val coverage = (nowMs - oldestEntry.timestampMs).toDouble() / periodMs
        // For 3 h the oldest entry must be at least 90 min old. The tolerance below is stricter:
        // for 1 h a match must lie 54–66 min before the newest entry.
        if (coverage < MIN_COVERAGE) return null

        // Find entry closest to (now - period)
        val targetMs = nowMs - periodMs
        val tolerance = periodMs / 10  // 10% tolerance

        // On a tie, the first match (the older entry) is kept.
        val closest = entries.minByOrNull { abs(it.timestampMs - targetMs) } ?: return null
        val withinTolerance = abs(closest.timestampMs - targetMs) <= tolerance

        // No entry within 10% of the target time
        if (!withinTolerance) return null

        // A positive value means pressure rose over the period.
        return entries.last().hpa - closest.hpa
    }

    fun getSize(): Int = entries.size

    fun clear() {
        entries.clear()
    }
}
