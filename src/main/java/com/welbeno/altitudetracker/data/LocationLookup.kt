/*
 * Resolves a GPS point offline to a country and its reference peaks, using the bundled countries
 * CSV. init must run first: it parses the file once and publishes the list sorted by ascending
 * bbox area. lookup then scans that list and takes the first bbox containing the point, so when
 * bboxes overlap the smallest one wins. The continent peak comes from a fixed map; a missing peak
 * yields null, while a missing display name falls back to the continent code.
 */
package com.welbeno.altitudetracker.data

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Offline country lookup backed by a small bundled CSV (countries.csv).
 *
 * Resolves the country + reference peaks (continent peak + Mt. Everest).
 *
 * The CSV is parsed once by init() and cached. Lookup picks the
 * smallest-area bbox containing the GPS point.
 */
object LocationLookup {

    private const val CSV_ASSET = "countries.csv"
    private const val TAG = "LocationLookup"

    @Volatile private var countries: List<Country>? = null

    val everest = Peak("Mount Everest", 8849)

    // Per-continent reference peaks.
    private val continentPeaks: Map<String, Peak> = mapOf(
        "EU" to Peak("Elbrus", 5642),
        "AS" to Peak("Mount Everest", 8849),
        "AF" to Peak("Kilimandscharo", 5895),
        "NA" to Peak("Denali", 6190),
        "SA" to Peak("Aconcagua", 6961),
        "OC" to Peak("Puncak Jaya", 4884),
        "AN" to Peak("Mount Vinson", 4892),
    )

    // Continent code → display name.
    private val continentNames: Map<String, String> = mapOf(
        "EU" to "Europa",
        "AS" to "Asien",
        "AF" to "Afrika",
        "NA" to "Nordamerika",
        "SA" to "Südamerika",
        "OC" to "Ozeanien",
        "AN" to "Antarktis",
    )

    /** Loads the CSV once; lookup() returns null until this has run. */
    fun init(context: Context) {
        // The unlocked check skips locking once the list is loaded, and the second check inside
        // the lock stops two racing threads from both parsing.
        if (countries != null) return
        synchronized(this) {
            if (countries != null) return
            // parseAssets never returns null, so even an empty list marks init as done; a load
            // failure is not retried and lookup then returns null for every point.
            countries = parseAssets(context)
        }
    }

    private fun parseAssets(context: Context): List<Country> {
        val out = ArrayList<Country>()
        try {
            context.assets.open(CSV_ASSET).use { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                    reader.lineSequence().forEach { raw ->
                        val line = raw.trim()
                        // Skips blank lines, "#" comment lines and the header row that begins with
                        // "iso2".
                        if (line.isEmpty() || line.startsWith("#") || line.startsWith("iso2")) return@forEach
                        // The split is a plain comma split with no quoting, so fields cannot
                        // contain commas; rows with fewer than nine fields are dropped, and any
                        // fields after the ninth are ignored.
                        val parts = line.split(",")
                        if (parts.size < 9) return@forEach
                        // A non-numeric coordinate or height throws NumberFormatException, so only
                        // that row is logged and dropped.
                        runCatching {
                            Country(
                                iso2 = parts[0],
                                name = parts[1],
                                minLat = parts[2].toDouble(),
                                maxLat = parts[3].toDouble(),
                                minLon = parts[4].toDouble(),
                                maxLon = parts[5].toDouble(),
                                peak = Peak(parts[6], parts[7].toInt()),
                                continent = parts[8],
                            )
                        }.onFailure { Log.w(TAG, "Skipped malformed line: $line", it) }
                            .onSuccess(out::add)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load countries.csv", e)
        }
        // Example: a 2°×3° bbox (area 6) sorts ahead of a 10°×10° one (area 100), so a point
        // inside both resolves to the smaller country.
        return out.sortedBy { it.bboxAreaDeg }  // smallest bboxes first
    }

    /** Resolve a country + reference peaks for a given lat/lon. */
    fun lookup(lat: Double, lon: Double): LocationContext? {
        val list = countries ?: return null
        val match = list.firstOrNull { it.contains(lat, lon) } ?: return null
        // A country whose continent code is not one of the seven map keys gives null even when its
        // bbox matches.
        val continentPeak = continentPeaks[match.continent] ?: return null
        val continentName = continentNames[match.continent] ?: match.continent
        return LocationContext(
            country = match,
            continentCode = match.continent,
            continentName = continentName,
            continentPeak = continentPeak,
            everest = everest,
        )
    }
}
