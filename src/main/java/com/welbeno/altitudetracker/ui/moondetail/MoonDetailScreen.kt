/*
 * Renders a detail view of the moon from a MoonCalculator.MoonResult with Jetpack Compose. It
 * shows a waiting message while the result is null; otherwise it shows a vertical stack: phase
 * header, illumination bar, two rows of paired info boxes, the upcoming phase list and a distance
 * card. MoonDetailScreen reads the theme colors once and passes them to each private card
 * composable as plain parameters. Private helpers turn raw numbers into display text: kilometres
 * with dot thousands separators, azimuth as an eight-point compass label, and the phase fraction
 * as a German phase name.
 */
package com.welbeno.altitudetracker.ui.moondetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.astro.MoonCalculator
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Entry composable that takes a nullable result, so callers can show it before the calculation has
 * finished.
 */
@Composable
fun MoonDetailScreen(
    moonResult: MoonCalculator.MoonResult?,
    modifier: Modifier = Modifier
) {
    // These four theme colors are resolved here and handed down, so every card and box uses the
    // same palette without reading MaterialTheme again.
    val surface = MaterialTheme.colorScheme.surfaceVariant
    val onSurface = MaterialTheme.colorScheme.onSurface
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = MaterialTheme.colorScheme.primary

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(8.dp))

        // A null result means nothing has been calculated yet. The return@Column leaves only the
        // Column's content lambda, so none of the cards below are composed until a result arrives.
        if (moonResult == null) {
            Text(
                text = "Mond-Details werden berechnet…",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 24.dp)
            )
            Spacer(Modifier.height(16.dp))
            return@Column
        }

        // Header: Phasen-Emoji + Phasen-Name
        Text(
            text = moonResult.phaseEmoji,
            style = MaterialTheme.typography.displayLarge,
            fontSize = MaterialTheme.typography.displayLarge.fontSize
        )
        // The name comes from the numeric phase, not from the emoji above it; see phaseName for
        // the bins.
        Text(
            text = phaseName(moonResult.phase),
            color = onSurface,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(Modifier.height(16.dp))

        // Beleuchtung mit Prozent-Bar
        IlluminationCard(
            percent = moonResult.illuminationPercent,
            surface = surface,
            onSurface = onSurface,
            muted = muted,
            primary = primary
        )

        Spacer(Modifier.height(12.dp))

        // Mondalter | Zyklus
        InfoRow(
            left = SectionData("Mondalter", "${moonResult.moonAgeDays.roundToInt()} Tage"),
            right = SectionData("Zyklus", moonResult.cycleDayLabel),
            surface = surface,
            onSurface = onSurface,
            muted = muted
        )

        Spacer(Modifier.height(12.dp))

        // Azimut | Elevation
        InfoRow(
            left = SectionData(
                "Azimut",
                "${moonResult.azimuthDegrees.roundToInt()}°",
                azimuthToDirection(moonResult.azimuthDegrees)
            ),
            right = SectionData(
                "Elevation",
                "${moonResult.elevationDegrees.roundToInt()}°",
                if (moonResult.elevationDegrees >= 0) "über Horizont" else "unter Horizont"
            ),
            surface = surface,
            onSurface = onSurface,
            muted = muted
        )

        Spacer(Modifier.height(12.dp))

        // Nächste Phasen
        PhaseCalendarCard(
            events = moonResult.upcomingPhases,
            surface = surface,
            onSurface = onSurface,
            muted = muted
        )

        Spacer(Modifier.height(12.dp))

        // Entfernung + Supermond-Hinweis
        DistanceCard(
            currentDistanceKm = moonResult.distanceKm,
            nextPerigee = moonResult.nextPerigee,
            nextApogee = moonResult.nextApogee,
            isSupermoonUpcoming = moonResult.isSupermoonUpcoming,
            surface = surface,
            onSurface = onSurface,
            muted = muted,
            primary = primary
        )

        Spacer(Modifier.height(24.dp))
    }
}

// ── Gemeinsame Info-Boxen (2-spaltig: Titel + großer Wert) ──────────────────

@Composable
private fun InfoRow(
    left: SectionData,
    right: SectionData,
    surface: Color,
    onSurface: Color,
    muted: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both boxes get weight 1f, so they split the row width left after the 12 dp gap evenly,
        // whatever their text lengths.
        InfoBox(left, surface, onSurface, muted, Modifier.weight(1f))
        InfoBox(right, surface, onSurface, muted, Modifier.weight(1f))
    }
}

/**
 * A single titled card: a small muted title, a large bold value, and an optional muted subtitle.
 */
@Composable
private fun InfoBox(
    data: SectionData,
    surface: Color,
    onSurface: Color,
    muted: Color,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
        ) {
            Text(
                text = data.title,
                color = muted,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = data.value,
                color = onSurface,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            // The spacer and subtitle text are added only when a subtitle exists, so boxes without
            // one are shorter. The Top alignment in InfoRow keeps paired boxes level at their
            // tops.
            if (data.subtitle != null) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = data.subtitle,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

// ── Beleuchtung mit Fortschrittsbalken ───────────────────────────────────────

@Composable
private fun IlluminationCard(
    percent: Double,
    surface: Color,
    onSurface: Color,
    muted: Color,
    primary: Color
) {
    // A full-width card with a label and rounded percentage on one line and a horizontal progress
    // bar below.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                Text("Beleuchtung", color = muted, style = MaterialTheme.typography.labelMedium)
                Text(
                    text = "${percent.roundToInt()} %",
                    color = onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))
            // The percentage becomes a 0..1 width fraction, for example 73.4 gives 0.734. Clamping
            // keeps the filled bar inside its track for inputs below 0 or above 100. The text
            // label above still shows the unclamped rounded value.
            val fraction = (percent / 100.0).toFloat().coerceIn(0f, 1f)
            // Outer box is the track: full width, 10 dp high, with rounded ends and the muted
            // color at 25% alpha.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(muted.copy(alpha = 0.25f))
            ) {
                // Inner box fills the given fraction of the track width in the primary color. At
                // fraction 0 it has no width, so only the track shows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fraction)
                        .height(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(primary)
                )
            }
        }
    }
}

// ── Mondphasen-Kalender ───────────────────────────────────────────────────────

@Composable
private fun PhaseCalendarCard(
    events: List<MoonCalculator.PhaseEvent>,
    surface: Color,
    onSurface: Color,
    muted: Color
) {
    // Lists each upcoming phase event in the order given, one row each, under a "Nächste Phasen"
    // label.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Nächste Phasen", color = muted, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            // German locale pattern: abbreviated weekday, then day and month, with no year.
            val fmt = DateTimeFormatter.ofPattern("EEE, dd.MM.", Locale.GERMAN)
            for (event in events) {
                // Whole calendar days from today's date on the device, via LocalDate.now(), to the
                // event date. The value is negative for events already past.
                val daysFromNow = ChronoUnit.DAYS.between(LocalDate.now(), event.date).toInt()
                // Cases are checked in order, for example 0 gives "heute", 1 gives "morgen", 3
                // gives "in 3 T." and -2 gives "vor 2 T.".
                val daysLabel = when {
                    daysFromNow == 0 -> "heute"
                    daysFromNow == 1 -> "morgen"
                    daysFromNow < 0  -> "vor ${-daysFromNow} T."
                    else             -> "in $daysFromNow T."
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(event.emoji, style = MaterialTheme.typography.titleMedium)
                    // A Spacer with 6 dp horizontal padding on each side acts as a 12 dp gap.
                    Spacer(Modifier.padding(horizontal = 6.dp))
                    // The weighted label takes all the leftover width, which pushes the date and
                    // relative-day text to the right edge of the row.
                    Text(
                        event.label,
                        color = onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                    Text(event.date.format(fmt), color = onSurface, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.padding(horizontal = 4.dp))
                    Text(daysLabel, color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

// ── Entfernungs-Karte mit Supermond-Hinweis ──────────────────────────────────

@Composable
private fun DistanceCard(
    currentDistanceKm: Double,
    nextPerigee: MoonCalculator.DistanceEvent?,
    nextApogee: MoonCalculator.DistanceEvent?,
    isSupermoonUpcoming: Boolean,
    surface: Color,
    onSurface: Color,
    muted: Color,
    primary: Color
) {
    // Shows the current distance, an optional supermoon note, and the next perigee and apogee rows
    // when they are known.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surface)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                Text("Entfernung zur Erde", color = muted, style = MaterialTheme.typography.labelMedium)
                Text(
                    text = formatKm(currentDistanceKm),
                    color = onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
            }

            // Supermond-Hinweis
            if (isSupermoonUpcoming) {
                // The note appears only when the result flags the next full moon as a supermoon,
                // and it is colored with the primary color.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "⭐ Kommender Vollmond ist ein Supermond",
                    color = primary,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium
                )
            }

            // A short date with a two-digit year is used here, since perigee and apogee dates are
            // shown with a year, unlike the phase list.
            val fmt = DateTimeFormatter.ofPattern("dd.MM.yy", Locale.GERMAN)

            // Each row and its leading spacer sit inside the null check, so a missing perigee or
            // apogee leaves no empty gap.
            if (nextPerigee != null) {
                Spacer(Modifier.height(10.dp))
                DistanceRow(
                    label = "Perigäum (erdnah)",
                    distanceKm = nextPerigee.distanceKm,
                    date = nextPerigee.date.format(fmt),
                    onSurface = onSurface,
                    muted = muted
                )
            }
            if (nextApogee != null) {
                Spacer(Modifier.height(6.dp))
                DistanceRow(
                    label = "Apogäum (erdfern)",
                    distanceKm = nextApogee.distanceKm,
                    date = nextApogee.date.format(fmt),
                    onSurface = onSurface,
                    muted = muted
                )
            }
        }
    }
}

/**
 * A label on the left; on the right, the formatted distance and the date joined by a middle dot.
 */
@Composable
private fun DistanceRow(
    label: String,
    distanceKm: Double,
    date: String,
    onSurface: Color,
    muted: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = "${formatKm(distanceKm)} · $date",
            color = onSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// ── Hilfsfunktionen ──────────────────────────────────────────────────────────

private fun formatKm(km: Double): String {
    // The distance is rounded to whole km. Its digits are then reversed, split into groups of
    // three, joined with "." and reversed back. For example 384400 becomes "004483", then
    // "004.483", then "384.400".
    val rounded = km.roundToInt()
    // Tausendertrennzeichen
    val formatted = rounded.toString().reversed().chunked(3).joinToString(".").reversed()
    // The unit is appended after a space, so 384400.4 displays as "384.400 km".
    return "$formatted km"
}

/**
 * Maps an azimuth in degrees to one of eight compass sectors, each 45° wide and centred on its
 * direction, with German abbreviations (O for east).
 */
private fun azimuthToDirection(azimuth: Double): String {
    // auf 0..360 normalisieren
    val n = (azimuth % 360.0 + 360.0) % 360.0
    return when {
        // North is the only sector that wraps around 0°, so it needs both bounds, covering 337.5
        // up to 360 and 0 up to 22.5.
        n < 22.5   || n >= 337.5 -> "N"
        n < 67.5                 -> "NO"
        n < 112.5                -> "O"
        n < 157.5                -> "SO"
        n < 202.5                -> "S"
        n < 247.5                -> "SW"
        n < 292.5                -> "W"
        else                     -> "NW"
    }
}

/**
 * Splits the phase value into eight bins 0.125 wide, centred on multiples of 0.125. For example
 * 0.5 is "Vollmond" and 0.3 falls in 0.1875..0.3125, "Erstes Viertel".
 */
private fun phaseName(phase: Double): String = when {
    // New moon spans both ends of the range. Any value below 0.0625, including negative ones, or
    // at least 0.9375 maps to "Neumond".
    phase < 0.0625 || phase >= 0.9375 -> "Neumond"
    phase < 0.1875                    -> "Zunehmende Sichel"
    phase < 0.3125                    -> "Erstes Viertel"
    phase < 0.4375                    -> "Zunehmender Mond"
    phase < 0.5625                    -> "Vollmond"
    phase < 0.6875                    -> "Abnehmender Mond"
    phase < 0.8125                    -> "Letztes Viertel"
    else                              -> "Abnehmende Sichel"
}
