/*
 * Shows a card of sun times from a nullable SunCalculator.SunResult. A null result shows only a
 * not-available message. Otherwise it shows a row with sunrise, sunset and a computed day length,
 * then optional golden-hour and civil-twilight sections. The top composable builds one HH:mm
 * formatter and passes it to every helper that formats a time, and each helper shows a dash for a
 * null time.
 */
package com.welbeno.altitudetracker.ui.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.astro.SunCalculator
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

@Composable
fun SunInfoPlaceholder(
    sunResult: SunCalculator.SunResult?,
    modifier: Modifier = Modifier,
) {
    // remember keeps this formatter across recompositions instead of rebuilding it each time; the
    // pattern gives a 24-hour clock with zero-padding, so 6:05 in the morning shows as 06:05.
    val timeFmt = remember { DateTimeFormatter.ofPattern("HH:mm") }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            Text("☀ Sonne", style = MaterialTheme.typography.titleMedium)

            val result = sunResult
            // A null result means nothing below is drawn except the title and this message; the
            // rows and sections need a non-null result.
            if (result == null) {
                Text(
                    text = "Daten noch nicht verfügbar.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Kern-Zeiten: Aufgang / Untergang / Tageslänge
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    SunMoment(
                        label = "Aufgang",
                        time = result.sunrise,
                        timeFmt = timeFmt,
                    )
                    SunMoment(
                        label = "Untergang",
                        time = result.sunset,
                        timeFmt = timeFmt,
                    )
                    // The day length is derived here from sunrise and sunset, not read from a
                    // field of the result, so it is shown as a dash whenever either of those two
                    // is null.
                    DayLength(
                        sunrise = result.sunrise,
                        sunset = result.sunset,
                    )
                }

                // Goldene Stunde
                if (result.goldenHourStart != null || result.goldenHourEnd != null) {
                    // This section, divider included, is drawn when at least one of the two
                    // golden-hour times is non-null; if only one is present, the other slot shows
                    // a dash.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    LabelRow(
                        title = "Goldene Stunde",
                        morgenLabel = "Morgen ab",
                        morgenTime = result.goldenHourStart,
                        abendLabel = "Abend bis",
                        abendTime = result.goldenHourEnd,
                        timeFmt = timeFmt,
                    )
                }

                // Bürgerliche Dämmerung
                if (result.civilTwilightStart != null || result.civilTwilightEnd != null) {
                    // Same rule as the golden-hour block: both times null drops the divider and
                    // the section entirely.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                    LabelRow(
                        title = "Bürgerliche Dämmerung",
                        morgenLabel = "Morgen ab",
                        morgenTime = result.civilTwilightStart,
                        abendLabel = "Abend bis",
                        abendTime = result.civilTwilightEnd,
                        timeFmt = timeFmt,
                    )
                }
            }
        }
    }
}

/** Zeigt einen einzelnen Zeitpunkt mit Label über dem Wert. */
@Composable
private fun SunMoment(
    label: String,
    time: LocalTime?,
    timeFmt: DateTimeFormatter,
) {
    // Same layout as TimeStamp, but with larger text styles so the core times stand out above the
    // section rows.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // A null time falls back to an em dash, so the column keeps its place in the evenly spaced
        // row.
        Text(
            text = time?.format(timeFmt) ?: "—",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Tageslänge — berechnet aus sunrise/sunset. */
@Composable
private fun DayLength(sunrise: LocalTime?, sunset: LocalTime?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "Tageslänge",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        val text = if (sunrise != null && sunset != null) {
            // Gives sunset minus sunrise in whole minutes; it is negative when sunset's clock time
            // is earlier than sunrise's, e.g. sunrise 22:00 and sunset 02:30 give -450, which the
            // next line turns into 990.
            val mins = ChronoUnit.MINUTES.between(sunrise, sunset)
            val absMins = if (mins < 0) mins + 24 * 60 else mins  // über Mitternacht korrigieren
            // Integer division and remainder split the minutes, e.g. 06:12 to 20:47 gives 875
            // minutes, shown as 14 h 35 m; equal times give 0 h 0 m.
            val h = absMins / 60
            val m = absMins % 60
            "$h h $m m"
        } else {
            "—"
        }
        Text(text = text, style = MaterialTheme.typography.titleMedium)
    }
}

/** Titel und zwei Zeitpunkte nebeneinander mit je einem Label darüber. */
@Composable
private fun LabelRow(
    title: String,
    morgenLabel: String,
    morgenTime: LocalTime?,
    abendLabel: String,
    abendTime: LocalTime?,
    timeFmt: DateTimeFormatter,
) {
    // LabelRow emits this title and the row with no container of its own, so both are stacked by
    // the caller's Column directly below the divider.
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // The morning time sits on the left and the evening time on the right, with SpaceEvenly
        // spreading them across the full width.
        TimeStamp(label = morgenLabel, time = morgenTime, timeFmt = timeFmt)
        TimeStamp(label = abendLabel, time = abendTime, timeFmt = timeFmt)
    }
}

/** Einzelner Zeitpunkt mit Label darüber. */
@Composable
private fun TimeStamp(label: String, time: LocalTime?, timeFmt: DateTimeFormatter) {
    // TimeStamp uses a smaller label and body text than SunMoment, keeping section rows visually
    // secondary to the core times.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = time?.format(timeFmt) ?: "—",
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
