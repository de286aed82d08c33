/*
 * Computes sun data for one place and moment with the commons-suncalc library: the current azimuth
 * and elevation, sunrise and sunset with their azimuths, and rise/set pairs for golden hour and
 * civil, nautical and astronomical twilight. Every time is converted to a wall-clock LocalTime in
 * the zone of the given dateTime. calculate runs each query and bundles the results into
 * SunResult. Two helpers sample sun positions through the day: one on whole hours between sunrise
 * and sunset, the other every half hour over all 24 hours.
 */
package com.welbeno.altitudetracker.astro

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.shredzone.commons.suncalc.SunPosition
import org.shredzone.commons.suncalc.SunTimes

class SunCalculator {

    /**
     * In the 24-hour path, two points share each hour value (the :00 and :30 samples), so hour
     * alone does not identify a point; isKeyHour marks the points meant to carry a label.
     */
    data class SunPathPoint(
        val hour: Int,
        val azimuthDegrees: Double,
        val elevationDegrees: Double,
        val isKeyHour: Boolean
    )

    fun calculate(
        latitude: Double,
        longitude: Double,
        dateTime: ZonedDateTime
    ): SunResult {
        val date = dateTime.toLocalDate()
        val zone = dateTime.zone

        /**
         * The current position uses the exact instant, while every SunTimes query below uses only
         * the calendar date.
         */
        val sunPos = SunPosition.compute()
            .on(dateTime)
            .at(latitude, longitude)
            .execute()

        val sunTimes = SunTimes.compute()
            .on(date)
            .timezone(zone)
            .at(latitude, longitude)
            .execute()

        val sunriseZdt = sunTimes.rise
        val sunsetZdt = sunTimes.set

        /**
         * Converting to the zone before dropping the date gives the wall-clock time in the
         * caller's zone; the value stays null when the library returns no rise or set.
         */
        val sunrise = sunriseZdt?.withZoneSameInstant(zone)?.toLocalTime()
        val sunset = sunsetZdt?.withZoneSameInstant(zone)?.toLocalTime()

        /**
         * The sunrise azimuth comes from a second position query at the sunrise instant itself; it
         * is null whenever sunrise is null.
         */
        val sunriseAzimuth = sunriseZdt?.let {
            SunPosition.compute().on(it).at(latitude, longitude).execute().azimuth
        }
        val sunsetAzimuth = sunsetZdt?.let {
            SunPosition.compute().on(it).at(latitude, longitude).execute().azimuth
        }

        /**
         * With a twilight set, rise and set are the instants the sun crosses that twilight's
         * altitude rather than the horizon; the same pattern repeats for civil, nautical and
         * astronomical.
         */
        val goldenHourTimes = SunTimes.compute()
            .on(date)
            .timezone(zone)
            .at(latitude, longitude)
            .twilight(SunTimes.Twilight.GOLDEN_HOUR)
            .execute()
        val goldenHourStart = goldenHourTimes.rise?.withZoneSameInstant(zone)?.toLocalTime()
        val goldenHourEnd = goldenHourTimes.set?.withZoneSameInstant(zone)?.toLocalTime()

        val civilTimes = SunTimes.compute()
            .on(date)
            .timezone(zone)
            .at(latitude, longitude)
            .twilight(SunTimes.Twilight.CIVIL)
            .execute()
        val civilTwilightStart = civilTimes.rise?.withZoneSameInstant(zone)?.toLocalTime()
        val civilTwilightEnd = civilTimes.set?.withZoneSameInstant(zone)?.toLocalTime()

        val nauticalTimes = SunTimes.compute()
            .on(date)
            .timezone(zone)
            .at(latitude, longitude)
            .twilight(SunTimes.Twilight.NAUTICAL)
            .execute()
        val nauticalTwilightStart = nauticalTimes.rise?.withZoneSameInstant(zone)?.toLocalTime()
        val nauticalTwilightEnd = nauticalTimes.set?.withZoneSameInstant(zone)?.toLocalTime()

        val astronomicalTimes = SunTimes.compute()
            .on(date)
            .timezone(zone)
            .at(latitude, longitude)
            .twilight(SunTimes.Twilight.ASTRONOMICAL)
            .execute()
        val astronomicalTwilightStart = astronomicalTimes.rise
            ?.withZoneSameInstant(zone)?.toLocalTime()
        val astronomicalTwilightEnd = astronomicalTimes.set
            ?.withZoneSameInstant(zone)?.toLocalTime()

        /**
         * Both paths receive the already-converted local sunrise and sunset, so their hour choices
         * match the times in SunResult.
         */
        val sunPathPoints = calculateSunPath(latitude, longitude, date, zone, sunrise, sunset)
        val sunPath24h = calculateSunPath24h(latitude, longitude, date, zone, sunrise, sunset)

        return SunResult(
            azimuthDegrees = sunPos.azimuth,
            elevationDegrees = sunPos.altitude,
            sunrise = sunrise,
            sunset = sunset,
            sunriseAzimuth = sunriseAzimuth,
            sunsetAzimuth = sunsetAzimuth,
            goldenHourStart = goldenHourStart,
            goldenHourEnd = goldenHourEnd,
            civilTwilightStart = civilTwilightStart,
            civilTwilightEnd = civilTwilightEnd,
            nauticalTwilightStart = nauticalTwilightStart,
            nauticalTwilightEnd = nauticalTwilightEnd,
            astronomicalTwilightStart = astronomicalTwilightStart,
            astronomicalTwilightEnd = astronomicalTwilightEnd,
            sunPathPoints = sunPathPoints,
            sunPath24h = sunPath24h
        )
    }

    private fun calculateSunPath24h(
        latitude: Double,
        longitude: Double,
        date: LocalDate,
        zone: ZoneId,
        sunrise: LocalTime?,
        sunset: LocalTime?
    ): List<SunPathPoint> {
        val points = mutableListOf<SunPathPoint>()
        // Hours 12 and 18 are always labelled; the set absorbs duplicates when sunrise or sunset
        // lands on them.
        val labelHours = mutableSetOf(12, 18)
        sunrise?.let {
            // Sunrise is rounded up to the next full hour
            val riseH = it.hour + if (it.minute > 0) 1 else 0
            // A sunrise after 23:00, such as 23:10, rounds to 24, and this range check drops it.
            if (riseH in 0..23) labelHours.add(riseH)
        }
        sunset?.let {
            if (it.hour in 0..23) labelHours.add(it.hour)
        }

        // Each step is 30 minutes; for example, halfHour 3 gives 90 minutes, so h = 1 and m = 30.
        for (halfHour in 0 until 48) {
            val totalMinutes = halfHour * 30
            val h = totalMinutes / 60
            val m = totalMinutes % 60
            val time = LocalTime.of(h, m)
            val dt = date.atTime(time).atZone(zone)
            val pos = SunPosition.compute().on(dt).at(latitude, longitude).execute()
            // Only :00 samples can be key points, even when a :30 sample falls in a labelled hour.
            val isKey = m == 0 && labelHours.contains(h)
            points.add(SunPathPoint(h, pos.azimuth, pos.altitude, isKey))
        }
        return points
    }

    private fun calculateSunPath(
        latitude: Double,
        longitude: Double,
        date: LocalDate,
        zone: ZoneId,
        sunrise: LocalTime?,
        sunset: LocalTime?
    ): List<SunPathPoint> {
        // Without both a sunrise and a sunset, the daytime path is empty.
        if (sunrise == null || sunset == null) return emptyList()

        val points = mutableListOf<SunPathPoint>()
        val keyHours = setOf(6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21)
        val labelHours = setOf(9, 12, 15, 18)
        // Example: sunrise 06:40 and sunset 19:55 give startHour 7 and endHour 19, so hours 7 to
        // 19 are sampled, with labels at 9, 12, 15 and 18.
        val startHour = sunrise.hour + (if (sunrise.minute > 0) 1 else 0)
        val endHour = sunset.hour

        // When endHour is below startHour, the range is empty and no points are added.
        for (h in startHour..endHour) {
            if (h in keyHours) {
                val time = LocalTime.of(h, 0)
                // An hour equal to sunrise or sunset exactly is kept, because both bounds are
                // inclusive.
                if (!time.isBefore(sunrise) && !time.isAfter(sunset)) {
                    val dt = date.atTime(time).atZone(zone)
                    val pos = SunPosition.compute().on(dt).at(latitude, longitude).execute()
                    val isKey = h in labelHours
                    points.add(SunPathPoint(h, pos.azimuth, pos.altitude, isKey))
                }
            }
        }
        return points
    }

    /**
     * Each field keeps the null from calculate when the library found no matching event for that
     * date.
     */
    data class SunResult(
        val azimuthDegrees: Double,
        val elevationDegrees: Double,
        val sunrise: LocalTime?,
        val sunset: LocalTime?,
        val sunriseAzimuth: Double?,
        val sunsetAzimuth: Double?,
        val goldenHourStart: LocalTime?,
        val goldenHourEnd: LocalTime?,
        val civilTwilightStart: LocalTime?,
        val civilTwilightEnd: LocalTime?,
        val nauticalTwilightStart: LocalTime?,
        val nauticalTwilightEnd: LocalTime?,
        val astronomicalTwilightStart: LocalTime?,
        val astronomicalTwilightEnd: LocalTime?,
        val sunPathPoints: List<SunPathPoint> = emptyList(),
        val sunPath24h: List<SunPathPoint> = emptyList()
    )
}
