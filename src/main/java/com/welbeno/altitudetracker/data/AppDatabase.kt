/*
 * Opens the SQLite file through SQLiteOpenHelper as one process-wide instance. It creates the
 * readings table, its timestamp index and a name/value meta table. The single DAO wraps this
 * helper and asks it for a database on each call.
 */
package com.welbeno.altitudetracker.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's SQLite database holding the stored pressure readings. */
class AppDatabase private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * One DAO per helper; it keeps the helper and fetches readable or writable databases from it
     * per query.
     */
    private val dao = PressureReadingDao(this)

    fun pressureReadingDao(): PressureReadingDao = dao

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ${PressureReadingDao.TABLE} (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "timestampMs INTEGER NOT NULL, " +
                "pressureHpa REAL NOT NULL, " +
                "altitudeMeters REAL NOT NULL, " +
                "altitudeGpsMeters REAL, " +
                "seaLevelPressure REAL NOT NULL, " +
                "isCalibrated INTEGER NOT NULL, " +
                "isBackground INTEGER NOT NULL)"
        )
        // The index serves the timestampMs range filters and the ordering used by the DAO queries.
        db.execSQL("CREATE INDEX idx_readings_ts ON ${PressureReadingDao.TABLE}(timestampMs)")
        db.execSQL("CREATE TABLE ${PressureReadingDao.META_TABLE} (name TEXT PRIMARY KEY, value INTEGER NOT NULL)")
    }

    /**
     * Any version change drops both tables and recreates them, which discards every stored reading
     * and the min/max reset time.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS ${PressureReadingDao.TABLE}")
        db.execSQL("DROP TABLE IF EXISTS ${PressureReadingDao.META_TABLE}")
        onCreate(db)
    }

    companion object {
        private const val DB_NAME = "altitude_tracker.db"
        private const val DB_VERSION = 1

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads from creating two helpers. The
         * constructor uses the application context, so an activity passed in is not kept.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppDatabase(context).also { INSTANCE = it }
            }
    }
}
