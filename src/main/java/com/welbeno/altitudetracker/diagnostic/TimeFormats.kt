package com.welbeno.altitudetracker.diagnostic

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared time-formatting utilities used across the diagnostics subsystem. */
object TimeFormats {

    /** Millisecond-precision timestamp for log entries. */
    val LOG_TS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY)
            .withZone(ZoneId.systemDefault())

    /** Second-precision timestamp for display. */
    val DISPLAY_TS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
            .withZone(ZoneId.systemDefault())

    /**
     * The pattern has no colons or spaces, so it is safe in filenames, and it sorts by time. The
     * zone is read once at init, so later zone changes are not reflected. withZone is required
     * because an Instant cannot be formatted without one.
     */
    val FILENAME_TS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.GERMANY)
            .withZone(ZoneId.systemDefault())

    /** @return millisecond-precision timestamp in the system time zone. */
    fun formatLogTs(epochMs: Long = System.currentTimeMillis()): String =
        LOG_TS.format(Instant.ofEpochMilli(epochMs))

    /** @return second-precision timestamp in the system time zone. */
    fun formatDisplayTs(epochMs: Long): String =
        DISPLAY_TS.format(Instant.ofEpochMilli(epochMs))

    /** @return compact, filesystem-safe stamp for export filenames. */
    fun formatFilenameTs(epochMs: Long = System.currentTimeMillis()): String =
        FILENAME_TS.format(Instant.ofEpochMilli(epochMs))
}
