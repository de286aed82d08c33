/*
 * Reads and writes the readings table and the meta table through the helper's database handles,
 * using raw SQL and ContentValues. Rows map to and from PressureReading, with booleans stored as
 * 0/1 integers and the GPS altitude nullable. Timestamp bounds are passed as string bind
 * arguments. The meta table holds one named value, the min/max reset time, written with replace so
 * that it stays a single row.
 */
package com.welbeno.altitudetracker.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Queries on the readings table. Blocking: call off the main thread. */
class PressureReadingDao(private val helper: SQLiteOpenHelper) {

    /**
     * Returns the new row id, or -1 if the insert fails, since SQLiteDatabase.insert reports
     * errors that way instead of throwing.
     */
    fun insert(reading: PressureReading): Long {
        val values = ContentValues().apply {
            put("timestampMs", reading.timestampMs)
            put("pressureHpa", reading.pressureHpa)
            put("altitudeMeters", reading.altitudeMeters)
            // A null Double is stored as SQL NULL, which the nullable column accepts.
            put("altitudeGpsMeters", reading.altitudeGpsMeters)
            put("seaLevelPressure", reading.seaLevelPressure)
            put("isCalibrated", if (reading.isCalibrated) 1 else 0)
            put("isBackground", if (reading.isBackground) 1 else 0)
        }
        return helper.writableDatabase.insert(TABLE, null, values)
    }

    /**
     * COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
     */
    fun count(): Int =
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }

    /** Readings at or after [sinceMs], oldest first. */
    fun getSince(sinceMs: Long): List<PressureReading> =
        helper.readableDatabase.rawQuery(
            "SELECT * FROM $TABLE WHERE timestampMs >= ? ORDER BY timestampMs ASC",
            arrayOf(sinceMs.toString())
        ).use { c -> generateSequence { if (c.moveToNext()) c.toReading() else null }.toList() }

    /**
     * Null when no reading lies in the window, because MIN over no rows yields SQL NULL.
     */
    fun minAltitudeSince(sinceMs: Long): Float? = aggregateSince("MIN", sinceMs)

    fun maxAltitudeSince(sinceMs: Long): Float? = aggregateSince("MAX", sinceMs)

    /**
     * function is spliced into the SQL text, so only the fixed names from the two callers above
     * belong here, while sinceMs is bound. For example, with sinceMs 1000 and rows at 900 and
     * 1200, only the row at 1200 counts.
     */
    private fun aggregateSince(function: String, sinceMs: Long): Float? =
        helper.readableDatabase.rawQuery(
            "SELECT $function(altitudeMeters) FROM $TABLE WHERE timestampMs >= ?",
            arrayOf(sinceMs.toString())
        ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getFloat(0) else null }

    /**
     * Strictly older: a row stamped exactly at cutoffMs stays. Returns the number of deleted rows.
     */
    fun deleteOlderThan(cutoffMs: Long): Int =
        helper.writableDatabase.delete(TABLE, "timestampMs < ?", arrayOf(cutoffMs.toString()))

    /** Start of the min/max window set by the last reset, 0 if never reset. */
    fun getMinMaxResetAtMs(): Long =
        helper.readableDatabase.rawQuery(
            "SELECT value FROM $META_TABLE WHERE name = ?", arrayOf(KEY_MIN_MAX_RESET)
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    /**
     * CONFLICT_REPLACE on the name primary key overwrites the earlier reset, so this key keeps a
     * single row.
     */
    fun setMinMaxResetAtMs(timestampMs: Long) {
        val values = ContentValues().apply {
            put("name", KEY_MIN_MAX_RESET)
            put("value", timestampMs)
        }
        helper.writableDatabase.insertWithOnConflict(META_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Columns are looked up by name, so the column order of SELECT * does not matter, and a
     * missing column throws. The GPS column is checked for NULL first because getDouble would not
     * return null for it.
     */
    private fun Cursor.toReading(): PressureReading {
        val gps = getColumnIndexOrThrow("altitudeGpsMeters")
        return PressureReading(
            id = getLong(getColumnIndexOrThrow("id")),
            timestampMs = getLong(getColumnIndexOrThrow("timestampMs")),
            pressureHpa = getFloat(getColumnIndexOrThrow("pressureHpa")),
            altitudeMeters = getFloat(getColumnIndexOrThrow("altitudeMeters")),
            altitudeGpsMeters = if (isNull(gps)) null else getDouble(gps),
            seaLevelPressure = getFloat(getColumnIndexOrThrow("seaLevelPressure")),
            isCalibrated = getInt(getColumnIndexOrThrow("isCalibrated")) != 0,
            isBackground = getInt(getColumnIndexOrThrow("isBackground")) != 0,
        )
    }

    companion object {
        const val TABLE = "pressure_readings"
        const val META_TABLE = "meta"
        private const val KEY_MIN_MAX_RESET = "min_max_reset_at_ms"
    }
}
