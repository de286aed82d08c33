package com.welbeno.altitudetracker.astro

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.shredzone.commons.suncalc.MoonIllumination
import org.shredzone.commons.suncalc.MoonPhase
import org.shredzone.commons.suncalc.MoonPosition
import org.shredzone.commons.suncalc.MoonTimes

/**
 * Holds no state, so one instance can serve any number of calls. Every result is recomputed from
 * the commons-suncalc library on each call.
 */
class MoonCalculator {

    enum class PhaseType { NEW, FIRST_QUARTER, FULL, LAST_QUARTER }

    data class PhaseEvent(
        val type: PhaseType,
        val date: LocalDate,
        val emoji: String,
        val label: String
    )

    data class DistanceEvent(
        val date: LocalDate,
        val distanceKm: Double
    )

    data class MoonResult(
        val azimuthDegrees: Double,
        val elevationDegrees: Double,
        val moonrise: LocalTime?,
        val moonset: LocalTime?,
        /** 0.0 = neu, 0.5 = voll, 1.0 = neu */
        val phase: Double,
        val illuminationPercent: Double,
        val phaseEmoji: String,
        val nextFullMoon: LocalDate,
        val nextNewMoon: LocalDate,
        /** Moon position samples between moonrise and moonset for the path chart */
        val moonPathPoints: List<MoonPathPoint> = emptyList(),
        /** 24-hour path sampled every 30 minutes for the day chart */
        val moonPath24h: List<MoonPathPoint> = emptyList(),
        /** Distance from Earth in kilometers */
        val distanceKm: Double = 0.0,
        /** Moon age in days since last new moon */
        val moonAgeDays: Double = 0.0,
        /** Day within cycle as "19,3 / 29,5" */
        val cycleDayLabel: String = "",
        /** Next phase events (new, first quarter, full, last quarter) sorted by date */
        val upcomingPhases: List<PhaseEvent> = emptyList(),
        /** First perigee within next 45 days */
        val nextPerigee: DistanceEvent? = null,
        /** First apogee within next 45 days */
        val nextApogee: DistanceEvent? = null,
        /** True when the moon is closer than 360,000 km at the next full moon (super moon) */
        val isSupermoonUpcoming: Boolean = false
    )

    data class MoonPathPoint(
        val hour: Int,
        val azimuthDegrees: Double,
        val elevationDegrees: Double,
        /** Whether this point should be labeled in the chart */
        val isKeyHour: Boolean
    )

    /**
     * @param latitude geographic latitude in degrees.
     * @param longitude geographic longitude in degrees.
     * @param dateTime reference date/time (any zone).
     * @return [MoonResult] with position, phase and rise/set times.
     */
    fun calculate(latitude: Double, longitude: Double, dateTime: ZonedDateTime): MoonResult {
        val date = dateTime.toLocalDate()
        val zoneId = dateTime.zone
        val position = MoonPosition.compute().on(dateTime).at(latitude, longitude).execute()

        // Rise/set times for the calendar day of dateTime
        val moonTimes = MoonTimes.compute()
            .on(date)
            .timezone(zoneId)
            .at(latitude, longitude)
            .execute()

        val moonriseZdt = moonTimes.rise
        val moonsetZdt = moonTimes.set
        /**
         * A null rise or set passes through as a null time. It is not replaced with a default.
         */
        val moonrise: LocalTime? = moonriseZdt?.withZoneSameInstant(zoneId)?.toLocalTime()
        val moonset: LocalTime? = moonsetZdt?.withZoneSameInstant(zoneId)?.toLocalTime()

        val illumination = MoonIllumination.compute().on(dateTime).execute()
        
        // Map the illumination phase angle (-180..180) to 0..1:
        // 0 and 1 = new moon, 0.5 = full moon.
        val phase = ((illumination.phase + 180.0) / 360.0).coerceIn(0.0, 1.0)
        /**
         * Scales the illuminated fraction from 0..1 to a percentage, so 0.42 becomes 42.0.
         */
        val illuminationPercent = illumination.fraction * 100.0

        val nextFullMoonZdt = MoonPhase.compute()
            .on(dateTime)
            .phase(MoonPhase.Phase.FULL_MOON)
            .execute()
            .time.withZoneSameInstant(zoneId)
        /**
         * The calendar date is taken in the caller's zone, so the same instant can fall on a
         * different date in another zone.
         */
        val nextFullMoon = nextFullMoonZdt.toLocalDate()

        val nextNewMoonZdt = MoonPhase.compute()
            .on(dateTime)
            .phase(MoonPhase.Phase.NEW_MOON)
            .execute()
            .time.withZoneSameInstant(zoneId)
        val nextNewMoon = nextNewMoonZdt.toLocalDate()

        // --- Phase cycle summary ---
        val nextFirstQuarterZdt = MoonPhase.compute()
            .on(dateTime)
            .phase(MoonPhase.Phase.FIRST_QUARTER)
            .execute()
            .time.withZoneSameInstant(zoneId)
        val nextLastQuarterZdt = MoonPhase.compute()
            .on(dateTime)
            .phase(MoonPhase.Phase.LAST_QUARTER)
            .execute()
            .time.withZoneSameInstant(zoneId)

        /**
         * Each event is the next one after dateTime, so the list spans at most about one cycle.
         * sortedBy is stable, so two events on the same date keep this order.
         */
        val upcomingPhases = listOf(
            PhaseEvent(PhaseType.NEW, nextNewMoonZdt.toLocalDate(), "🌑", "Neumond"),
            PhaseEvent(PhaseType.FIRST_QUARTER, nextFirstQuarterZdt.toLocalDate(), "🌓", "Erstes Viertel"),
            PhaseEvent(PhaseType.FULL, nextFullMoonZdt.toLocalDate(), "🌕", "Vollmond"),
            PhaseEvent(PhaseType.LAST_QUARTER, nextLastQuarterZdt.toLocalDate(), "🌗", "Letztes Viertel"),
        ).sortedBy { it.date }

        // --- Moon age & cycle day: last new moon vs now ---
        // A lunation lasts 29.3 to 29.8 days, so the first new moon after 31 days before the next
        // one is the last new moon before dateTime.
        val lastNewMoonZdt = MoonPhase.compute()
            .on(nextNewMoonZdt.minusDays(31))
            .phase(MoonPhase.Phase.NEW_MOON)
            .execute()
            .time.withZoneSameInstant(zoneId)
        /**
         * Converts milliseconds to fractional days. For example, 129,600,000 ms / 86,400,000 gives
         * 1.5 days.
         */
        val moonAgeDays = Duration.between(lastNewMoonZdt, dateTime)
            .toMillis() / 86400000.0
        /**
         * String.format uses the default locale, so the separator may already be a comma. In that
         * case the replace has no effect. For example, 19.27 becomes "19,3 / 29,5".
         */
        val cycleDayLabel = String.format("%.1f / 29,5", moonAgeDays).replace('.', ',')

        // --- Super moon: is the moon closer than 360,000 km at the next full moon? ---
        val fullMoonPosition = MoonPosition.compute()
            .on(nextFullMoonZdt)
            .at(latitude, longitude)
            .execute()
        /**
         * Compares the distance in kilometres at the instant of the next full moon, not at
         * dateTime.
         */
        val isSupermoonUpcoming = fullMoonPosition.distance < 360_000.0

        // --- Next perigee and apogee within 45 days (sample every 6h) ---
        val (nextPerigee, nextApogee) = findPerigeeAndApogee(
            latitude, longitude, dateTime, zoneId
        )

        val moonPathPoints = calculateMoonPath(latitude, longitude, moonriseZdt, moonsetZdt, zoneId)
        val moonPath24h = calculateMoonPath24h(latitude, longitude, date, zoneId)

        return MoonResult(
            azimuthDegrees = position.azimuth,
            elevationDegrees = position.altitude,
            moonrise = moonrise,
            moonset = moonset,
            phase = phase,
            illuminationPercent = illuminationPercent,
            phaseEmoji = phaseEmoji(phase),
            nextFullMoon = nextFullMoon,
            nextNewMoon = nextNewMoon,
            moonPathPoints = moonPathPoints,
            moonPath24h = moonPath24h,
            distanceKm = position.distance,
            moonAgeDays = moonAgeDays,
            cycleDayLabel = cycleDayLabel,
            upcomingPhases = upcomingPhases,
            nextPerigee = nextPerigee,
            nextApogee = nextApogee,
            isSupermoonUpcoming = isSupermoonUpcoming
        )
    }

    /**
     * Scan next 45 days (sample every 6h) for the first perigee and apogee.
     */
    private fun findPerigeeAndApogee(
        latitude: Double,
        longitude: Double,
        start: ZonedDateTime,
        zoneId: ZoneId
    ): Pair<DistanceEvent?, DistanceEvent?> {
        val samples = mutableListOf<Pair<ZonedDateTime, Double>>()
        val end = start.plusDays(45)
        var t = start
        // Start is included and end is excluded, so 45 days at 6-hour steps gives 180 samples.
        // Each date is therefore only accurate to within about 6 hours.
        while (t.isBefore(end)) {
            val pos = MoonPosition.compute().on(t).at(latitude, longitude).execute()
            samples.add(t to pos.distance)
            t = t.plusHours(6)
        }
        var nearestPerigee: Pair<ZonedDateTime, Double>? = null
        var nearestApogee: Pair<ZonedDateTime, Double>? = null
        // Looks for strict local extrema among three neighbouring samples. The first and last
        // samples have only one neighbour, so they can never count. A run of equal distances
        // matches neither test, and the scan stops once both events are found.
        for (i in 1 until samples.size - 1) {
            val prev = samples[i - 1].second
            val cur = samples[i].second
            val next = samples[i + 1].second
            if (nearestPerigee == null && cur < prev && cur < next) {
                nearestPerigee = samples[i]
            }
            if (nearestApogee == null && cur > prev && cur > next) {
                nearestApogee = samples[i]
            }
            if (nearestPerigee != null && nearestApogee != null) break
        }
        val perigee = nearestPerigee?.let {
            DistanceEvent(it.first.withZoneSameInstant(zoneId).toLocalDate(), it.second)
        }
        val apogee = nearestApogee?.let {
            DistanceEvent(it.first.withZoneSameInstant(zoneId).toLocalDate(), it.second)
        }
        return perigee to apogee
    }

    /**
     * Sample moon position hourly between moonrise and moonset.
     * Highlights the hours 21, 0, 3 and 6.
     */
    private fun calculateMoonPath(
        latitude: Double,
        longitude: Double,
        riseZdt: ZonedDateTime?,
        setZdt: ZonedDateTime?,
        zoneId: ZoneId
    ): List<MoonPathPoint> {
        // Either time can be null on days without a rise or set. If the set comes before the rise
        // on that day, the path runs to the next set after the rise.
        if (riseZdt == null || setZdt == null) return emptyList()
        val start = riseZdt.withZoneSameInstant(zoneId)
        val end = (if (setZdt.isAfter(riseZdt)) setZdt
            else MoonTimes.compute().on(riseZdt).at(latitude, longitude).execute().set ?: setZdt)
            .withZoneSameInstant(zoneId)
        val highlightHours = setOf(21, 0, 3, 6)
        val points = mutableListOf<MoonPathPoint>()
        // Truncating to the hour and then adding one puts the first sample on the first full hour
        // after rise. For example, a rise at 18:40 gives a first sample at 19:00.
        var hourTime = start.withMinute(0).withSecond(0).withNano(0)
        hourTime = hourTime.plusHours(1) // skip the immediate rise hour itself
        var safety = 0
        // Stops after at most 25 samples, whatever gap lies between rise and set.
        while (hourTime.isBefore(end) && safety < 25) {
            val pos = MoonPosition.compute()
                .on(hourTime)
                .at(latitude, longitude)
                .execute()
            val hour = hourTime.hour
            points.add(
                MoonPathPoint(
                    hour = hour,
                    azimuthDegrees = pos.azimuth,
                    elevationDegrees = pos.altitude,
                    isKeyHour = hour in highlightHours
                )
            )
            hourTime = hourTime.plusHours(1)
            safety++
        }
        return points
    }

    /**
     * Sample moon position every 30 minutes over a full 24-hour day.
     * Labels only the 4 cardinal hours (0, 6, 12, 18).
     */
    private fun calculateMoonPath24h(
        latitude: Double,
        longitude: Double,
        date: LocalDate,
        zoneId: ZoneId
    ): List<MoonPathPoint> {
        val points = mutableListOf<MoonPathPoint>()
        val labelHours = setOf(0, 6, 12, 18)
        // Builds 48 half-hour steps. For example, step 5 gives hour 2 and minute 30, which is
        // 02:30.
        for (step in 0 until 24 * 2) {
            val hour = step / 2
            val minute = (step % 2) * 30
            // On daylight-saving days, atZone moves a local time that falls in the gap to a later
            // time and picks the earlier offset in an overlap. The 48 samples are then not evenly
            // spaced in real time.
            val zdt = date.atTime(LocalTime.of(hour, minute)).atZone(zoneId)
            val pos = MoonPosition.compute()
                .on(zdt)
                .at(latitude, longitude)
                .execute()
            points.add(
                MoonPathPoint(
                    hour = hour,
                    azimuthDegrees = pos.azimuth,
                    elevationDegrees = pos.altitude,
                    isKeyHour = minute == 0 && hour in labelHours
                )
            )
        }
        return points
    }

    /**
     * Phase (0..1) → emoji of moon phase.
     * eight stages: new, waxing crescent, 1st quarter, waxing gibbous,
     *               full, waning gibbous, 3rd quarter, waning crescent.
     */
    fun phaseEmoji(phase: Double): String = when {
        // Each stage covers 1/8 of the cycle, centred on a multiple of 0.125. For example, full
        // spans 0.4375 up to 0.5625. Values of 0.9375 and above wrap back to new.
        phase < 0.0625 -> "🌑"   // neu
        phase < 0.1875 -> "🌒"   // zunehmende Sichel
        phase < 0.3125 -> "🌓"   // Erstes Viertel
        phase < 0.4375 -> "🌔"   // zunehmender Mond
        phase < 0.5625 -> "🌕"   // voll
        phase < 0.6875 -> "🌖"   // abnehmender Mond
        phase < 0.8125 -> "🌗"   // Letztes Viertel
        phase < 0.9375 -> "🌘"   // abnehmende Sichel
        else -> "🌑"             // neu
    }

    /**
     * Phase (0..1) → Bezeichnung in Deutsch.
     */
    fun phaseName(phase: Double): String = when {
        // Uses the same bounds as phaseEmoji, so a change to either must be mirrored in the other
        // to keep name and emoji matching.
        phase < 0.0625 -> "Neumond"
        phase < 0.1875 -> "Zunehmende Sichel"
        phase < 0.3125 -> "Erstes Viertel"
        phase < 0.4375 -> "Zunehmender Mond"
        phase < 0.5625 -> "Vollmond"
        phase < 0.6875 -> "Abnehmender Mond"
        phase < 0.8125 -> "Letztes Viertel"
        phase < 0.9375 -> "Abnehmende Sichel"
        else -> "Neumond"
    }
}
