/*
 * Writes one ZIP per call into a "diag" folder under the cache directory, holding the snapshot as
 * JSON, the full DiagLog text and a CSV of the snapshot's recent readings. exportAndShare runs
 * buildZip on the IO dispatcher, turns the finished file into a FileProvider content URI, and
 * starts a chooser for an ACTION_SEND intent carrying that URI. buildZip must return a fully
 * closed archive before the URI is shared.
 */
package com.welbeno.altitudetracker.diagnostic

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a ZIP bundle containing the structured snapshot, the recent
 * sensor-reading CSV, and the raw DiagLog, then opens an Android share
 * sheet so the user can hand it off.
 */
object DiagnosticsExporter {
    private const val ZIP_SUBDIR = "diag"
    /**
     * getUriForFile throws IllegalArgumentException unless a FileProvider registered under this
     * authority covers the diag folder.
     */
    private const val AUTHORITY_SUFFIX = ".fileprovider"

    /** Builds the archive on the IO dispatcher and opens the system share sheet. */
    suspend fun exportAndShare(
        context: Context,
        snapshot: DiagnosticsSnapshot
    ) = withContext(Dispatchers.IO) {
        val zipFile = buildZip(context, snapshot)
        val uri: Uri = FileProvider.getUriForFile(
            context,
            context.packageName + AUTHORITY_SUFFIX,
            zipFile
        )
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Altitude-Tracker Diagnose — ${zipFile.name}")
            // Lets the receiving app open the content URI without needing file access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because the context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val chooser = Intent.createChooser(share, "Diagnose-Paket teilen").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    internal fun buildZip(context: Context, snapshot: DiagnosticsSnapshot): File {
        // externalCacheDir is null when shared storage is unavailable, so internal cache is used
        // instead.
        val outDir = File(context.externalCacheDir ?: context.cacheDir, ZIP_SUBDIR)
        outDir.mkdirs()
        val ts = TimeFormats.formatFilenameTs()
        // Stamps have second precision, so two exports in the same second reuse the name and the
        // later one overwrites the file.
        val zipFile = File(outDir, "altitude-diag-$ts.zip")
        // Closing via use writes the ZIP central directory, without which the archive is
        // unreadable.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            writeEntry(zos, "snapshot.json", snapshot.toJson().toByteArray(Charsets.UTF_8))
            writeEntry(zos, "diag.log", DiagLog.readAll().toByteArray(Charsets.UTF_8))
            writeEntry(zos, "readings.csv", renderReadingsCsv(snapshot).toByteArray(Charsets.UTF_8))
        }
        return zipFile
    }

    private fun writeEntry(zos: ZipOutputStream, name: String, bytes: ByteArray) {
        zos.putNextEntry(ZipEntry(name))
        zos.write(bytes)
        zos.closeEntry()
    }

    private fun renderReadingsCsv(snapshot: DiagnosticsSnapshot): String {
        val sb = StringBuilder()
        sb.append("timestampMs,pressureHpa,altitudeMeters,isBackground").append('\n')
        // Empty recentReadings yields a header-only CSV.
        for (r in snapshot.recentReadings) {
            // Locale.US keeps '.' as the decimal separator, so 1013.25 becomes "1013.250" and no
            // comma splits a column.
            sb.append(r.timestampMs).append(',')
                .append(String.format(Locale.US, "%.3f", r.pressureHpa)).append(',')
                .append(String.format(Locale.US, "%.2f", r.altitudeMeters)).append(',')
                .append(r.isBackground).append('\n')
        }
        return sb.toString()
    }
}
