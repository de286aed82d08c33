package com.welbeno.altitudetracker.data

/**
 * One country's bbox + reference peak. Loaded from assets/countries.csv.
 *
 * bboxAreaDeg lets the lookup pick the smallest containing bbox when several
 * bboxes contain the GPS point.
 */
data class Country(
    val iso2: String,
    val name: String,
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
    val peak: Peak,
    val continent: String,
) {
    /**
     * Square degrees, not true area; only used for ranking. Example: 10° lat × 20° lon = 200.
     */
    val bboxAreaDeg: Double = (maxLat - minLat) * (maxLon - minLon)

    /**
     * Bounds are inclusive, so a point on a shared edge matches several countries.
     */
    fun contains(lat: Double, lon: Double): Boolean =
        lat in minLat..maxLat && lon in minLon..maxLon
}
