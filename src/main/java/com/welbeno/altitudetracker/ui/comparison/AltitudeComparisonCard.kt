/*
 * Draws a card that compares the user's altitude with peaks taken from a LocationContext, either
 * as a fixed-height illustrated landscape or as a tall 1:1 scale that a header chip toggles. Both
 * views get their markers from buildMarkers, turn each altitude into a vertical fraction of a
 * scale maximum, and place the chips with BiasAlignment inside a Box layered over a Canvas
 * background. The compact view sizes its scale from the highest marker plus headroom. The literal
 * view spans at least Everest's height, adds fixed landmarks, and uses assignPillSides to split
 * the chips left and right. Markers are deduplicated by altitude, and the side map is keyed by
 * altitude.
 */
package com.welbeno.altitudetracker.ui.comparison

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welbeno.altitudetracker.data.LocationContext

/**
 * Lower bound of the literal scale, so that view is always at least 8849 * 0.10 ≈ 885 dp tall.
 */
private const val EVEREST_M = 8849

/**
 * Converts metres to dp in the literal view; 1000 m becomes 100 dp, so the 12 000 m cap gives 1200
 * dp.
 */
private const val LITERAL_DP_PER_METER = 0.10f

/**
 * Text labels start at 2000 m; a scale of 8849 m gets labels at 2000, 4000, 6000 and 8000.
 */
private const val LITERAL_LABEL_STEP_M = 2000

/**
 * Tick lines every 1000 m from 1000 m upward; a scale of 8849 m gets eight ticks.
 */
private const val LITERAL_TICK_STEP_M = 1000

/**
 * Used only by the literal view and never highlighted; any landmark whose altitude is already
 * taken by a context marker is dropped there by distinctBy.
 */
private val LITERAL_FIXED_LANDMARKS: List<ScaleMarker> = listOf(
    ScaleMarker(537, "Monakam", "Bad Liebenzell", false),
    ScaleMarker(1797, "Rigi", "Schweiz", false),
    ScaleMarker(2962, "Zugspitze", "DE", false),
    ScaleMarker(4478, "Matterhorn", "CH/IT", false),
    ScaleMarker(5895, "Kilimandscharo", "Tansania", false),
    ScaleMarker(6961, "Aconcagua", "Amerika", false),
)

/**
 * The compact height is fixed whatever the scale, so higher scales compress the spacing between
 * markers.
 */
private val COMPACT_CARD_HEIGHT = 260.dp

/**
 * Keeps the top chip below the upper edge; a highest marker at 2962 m gives a scale of 3462 m.
 */
private const val COMPACT_SCALE_HEADROOM_M = 500

/**
 * The sky gradient ends here, the front range's base sits here, and the sea band fills the rest
 * below.
 */
private const val SEA_BAND_FRAC = 0.88f

/**
 * Sky gradient stops for the compact background, from top to horizon.
 */
private val SKY_TOP = Color(0xFFCEE1EE)
private val SKY_HORIZON = Color(0xFFF4EDDF)
/**
 * Range fills in drawing order, from back to front.
 */
private val RANGE_BACK = Color(0xFFD4DEE8)
private val RANGE_MID = Color(0xFFB4C4D1)
private val RANGE_FRONT = Color(0xFF93A7B8)

/**
 * Sea band gradient stops, from top to bottom.
 */
private val SEA_TOP = Color(0xFFC4D5E1)
private val SEA_BOTTOM = Color(0xFF9EB4C6)

/**
 * Literal background gradient stops, with the tick and label colours below.
 */
private val LITERAL_BG_TOP = Color(0xFF5A85B5)
private val LITERAL_BG_BOTTOM = Color(0xFFF0F6FB)
private val LITERAL_TICK = Color(0xB02F3B46)
private val LITERAL_LABEL = Color(0xFF0F1821)

// Pillen-Layout: Breitenlimit + Mindestabstand (Literal-Ansicht), ab dem
// eine Pille auf die andere Seite ausweicht.
private val PILL_MAX_WIDTH = 160.dp
/**
 * Compared against the dp distances computed in assignPillSides; at 0.10 dp/m this equals 560 m of
 * altitude.
 */
private const val LITERAL_MIN_PILL_GAP_DP = 56f

/**
 * Vergleichskarte mit zwei Darstellungen.
 *
 * COMPACT: gezeichnete Berglandschaft mit Meeresband; die Skala reicht bis zum
 * höchsten Marker plus Reserve, sodass der eigene Reiter immer innerhalb der
 * Grafik sitzt.
 *
 * LITERAL (Toggle, 1:1): Verlaufshintergrund mit Meter-Strichen links,
 * Maßstab LITERAL_DP_PER_METER Dp/m bis mindestens zur Everest-Höhe, ergänzt
 * um feste Vergleichsgipfel.
 */
@Composable
fun AltitudeComparisonCard(
    ownAltitudeMeters: Int?,
    locationContext: LocationContext?,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the chosen view across configuration changes; the compact view is the
    // default.
    var literalMode by rememberSaveable { mutableStateOf(false) }

    // animateContentSize animates the jump between the 260 dp compact height and the 885 dp or
    // taller literal height.
    Card(modifier = modifier.fillMaxWidth().animateContentSize()) {
        Column(modifier = Modifier.padding(16.dp)) {
            ComparisonHeader(literalMode = literalMode, onToggle = { literalMode = !literalMode })
            Spacer(modifier = Modifier.height(12.dp))
            when {
                // If either input is missing, a waiting text is shown; the smart cast then lets
                // the other branches pass non-null values.
                ownAltitudeMeters == null || locationContext == null -> Text(
                    text = "Warte auf GPS-Fix für Höhenvergleich…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                literalMode -> LiteralScale(ownAltitudeMeters, locationContext)
                else -> CompactScale(ownAltitudeMeters, locationContext)
            }
        }
    }
}

/**
 * Header row whose title takes the remaining width and whose chip is labelled with the view it
 * switches to, tinted with primary container colours while the literal view is shown.
 */
@Composable
private fun ComparisonHeader(literalMode: Boolean, onToggle: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Höhenvergleich",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        AssistChip(
            onClick = onToggle,
            label = {
                Text(
                    text = if (literalMode) "Kompakt" else "1:1-Maßstab",
                    style = MaterialTheme.typography.labelMedium,
                )
            },
            colors = if (literalMode) {
                AssistChipDefaults.assistChipColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    labelColor = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            } else {
                AssistChipDefaults.assistChipColors()
            },
        )
    }
}

// Hilfsfunktion: baut einen Bergzug aus n Gipfeln über das Canvas.
private fun buildMountainPath(
    width: Float,
    height: Float,
    yBaseFrac: Float,
    yTopFrac: Float,
    peaks: List<Float>, // jeder Wert 0.0-1.0 → Höhe der Spitze
): Path = Path().apply {
    val baseY = height * yBaseFrac
    val topY = height * yTopFrac
    // Each peak owns an equal-width segment; an empty list skips the loop and leaves only the band
    // below baseY.
    val segW = width / peaks.size

    moveTo(0f, baseY)
    peaks.forEachIndexed { i, h ->
        val peakX = segW * (i + 0.5f)
        // y grows downward, so h = 1 reaches topY and h = 0 stays on baseY; with height 260 and
        // fractions 0.70/0.42, h 0.55 gives 182 − 72.8 × 0.55 ≈ 142.
        val peakY = baseY - (baseY - topY) * h.coerceIn(0f, 1f)
        lineTo(peakX, peakY)
        lineTo(segW * (i + 1), baseY)
    }
    // Closing along the bottom edge fills the range solid; later layers paint over its lower part.
    lineTo(width, height)
    lineTo(0f, height)
    close()
}

@Composable
private fun CompactScale(ownAltitudeMeters: Int, locationContext: LocationContext) {
    // Everest is left out here, so the compact scale follows the local peaks and the user's own
    // altitude.
    val markers = buildMarkers(
        ownAltitudeM = ownAltitudeMeters,
        ctx = locationContext,
        includeGlobalEverest = false,
    )
    // Never empty, because buildMarkers always adds the user's marker; peaks at 1000 m or lower
    // still get a 1500 m scale, while a 2962 m top gives 3462 m.
    val scaleMaxM = (markers.maxOf { it.altitudeM } + COMPACT_SCALE_HEADROOM_M).coerceAtLeast(1_500)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(COMPACT_CARD_HEIGHT)
            .clip(MaterialTheme.shapes.medium),
    ) {
        // Drawing order is sky, back, mid and front range, then the sea; the landscape is
        // decorative and does not depend on scaleMaxM.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(SKY_TOP, SKY_HORIZON),
                    startY = 0f,
                    endY = h * SEA_BAND_FRAC,
                ),
            )
            drawPath(
                path = buildMountainPath(w, h, 0.70f, 0.42f, listOf(0.55f, 0.80f, 0.62f, 1.00f, 0.70f, 0.88f, 0.58f)),
                color = RANGE_BACK,
            )
            drawPath(
                path = buildMountainPath(w, h, 0.80f, 0.28f, listOf(0.50f, 1.00f, 0.58f, 0.75f, 0.40f)),
                color = RANGE_MID,
            )
            drawPath(
                path = buildMountainPath(w, h, 0.88f, 0.62f, listOf(0.70f, 0.55f, 0.90f, 0.60f, 0.80f, 0.50f, 0.75f, 0.60f, 0.85f)),
                color = RANGE_FRONT,
            )
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(SEA_TOP, SEA_BOTTOM),
                    startY = h * SEA_BAND_FRAC,
                    endY = h,
                ),
                topLeft = Offset(0f, h * SEA_BAND_FRAC),
                size = Size(w, h * (1f - SEA_BAND_FRAC)),
            )
        }

        // Chips are Box children after the Canvas, so they draw on top; the highlighted chip goes
        // left and all others right, with no overlap handling.
        markers.forEach { marker ->
            val yFrac = yFractionCompact(marker.altitudeM, scaleMaxM)
            MarkerChip(
                marker = marker,
                onImage = true,
                modifier = Modifier
                    .align(biasForYFraction(yFrac, onLeft = marker.highlight)),
                onLeft = marker.highlight,
            )
        }
    }
}

/**
 * Returns 0 at the top and 1 at the bottom; 1000 m on a 2000 m scale gives 0.5, and negative
 * altitudes clamp to 1.
 */
private fun yFractionCompact(altM: Int, scaleMaxM: Int): Float {
    val clamped = altM.coerceIn(0, scaleMaxM).toFloat()
    return 1f - clamped / scaleMaxM
}

/**
 * Maps the fraction 0..1 to a bias of −1..1, so 0.25 becomes −0.5; BiasAlignment offsets by the
 * child's own size, keeping chips at the extremes fully inside the box.
 */
private fun biasForYFraction(yFraction: Float, onLeft: Boolean = false): BiasAlignment {
    val bias = ((2f * yFraction) - 1f).coerceIn(-1f, 1f)
    return BiasAlignment(if (onLeft) -1f else 1f, bias)
}

@Composable
private fun LiteralScale(ownAltitudeMeters: Int, locationContext: LocationContext) {
    // Own altitude is capped at 12 000 m before the comparison; at 10 500 m the scale becomes 10
    // 500 m and the card 1050 dp.
    val scaleMaxM = maxOf(EVEREST_M, ownAltitudeMeters.coerceAtMost(12_000))
    val cardHeightDp: Dp = (scaleMaxM * LITERAL_DP_PER_METER).dp

    val baseMarkers = buildMarkers(
        ownAltitudeM = ownAltitudeMeters,
        ctx = locationContext,
        includeGlobalEverest = true,
    )
    // Context markers come first, so they win over a fixed landmark at the same altitude; unique
    // altitudes are required by the altitude-keyed side map.
    val markers = (baseMarkers + LITERAL_FIXED_LANDMARKS).distinctBy { it.altitudeM }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeightDp)
            .clip(MaterialTheme.shapes.medium)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(LITERAL_BG_TOP, LITERAL_BG_BOTTOM),
                ),
            ),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val tickStartX = 0f
            // Ticks span the leftmost 6 % of the width.
            val tickEndX = w * 0.06f
            for (m in LITERAL_TICK_STEP_M..scaleMaxM step LITERAL_TICK_STEP_M) {
                // Same top-down fraction as the chips; 1000 m on an 8849 m scale sits at about
                // 88.7 % of the height.
                val y = h * (1f - (m.toFloat() / scaleMaxM))
                drawLine(
                    color = LITERAL_TICK,
                    start = Offset(tickStartX, y),
                    end = Offset(tickEndX, y),
                    strokeWidth = 1.5f,
                )
            }
        }

        // Labels are centred horizontally; because BiasAlignment accounts for the text's own
        // height, each label lines up exactly with its tick only near the middle.
        for (m in LITERAL_LABEL_STEP_M..scaleMaxM step LITERAL_LABEL_STEP_M) {
            val yFrac = 1f - (m.toFloat() / scaleMaxM)
            Text(
                text = "$m m",
                modifier = Modifier
                    .align(
                        BiasAlignment(
                            horizontalBias = 0f,
                            verticalBias = ((2f * yFrac) - 1f).coerceIn(-1f, 1f),
                        ),
                    ),
                color = LITERAL_LABEL,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Pro-Marker links/rechts entscheiden, abhängig vom Abstand zum letzten
        // Marker auf der jeweiligen Seite.
        val sideMap = assignPillSides(
            markers = markers,
            scaleMaxM = scaleMaxM,
            cardHeightDp = cardHeightDp.value,
            minGapDp = LITERAL_MIN_PILL_GAP_DP,
        )
        markers.forEach { marker ->
            val yFrac = 1f - (marker.altitudeM.coerceIn(0, scaleMaxM).toFloat() / scaleMaxM)
            // Every altitude is a key, because sideMap was built from this same list, so getValue
            // finds each one.
            val onLeft = sideMap.getValue(marker.altitudeM)
            MarkerChip(
                marker = marker,
                onImage = false,
                modifier = Modifier
                    .align(biasForYFraction(yFrac, onLeft)),
                onLeft = onLeft,
            )
        }
    }
}

/**
 * Verteilt Pillen von oben nach unten auf links/rechts: ein Marker weicht auf
 * die andere Seite aus, sobald er weniger als `minGapDp` von der letzten Pille
 * entfernt wäre. Highlight (Da-bin-ich-Reiter) zwingt sich auf die linke Seite.
 */
private fun assignPillSides(
    markers: List<ScaleMarker>,
    scaleMaxM: Int,
    cardHeightDp: Float,
    minGapDp: Float,
): Map<Int, Boolean> {
    // Both sides start at negative infinity, so the first marker on either side always sees an
    // infinite gap.
    val result = mutableMapOf<Int, Boolean>()
    var lastRightY = Float.NEGATIVE_INFINITY
    var lastLeftY = Float.NEGATIVE_INFINITY
    // Sorting descending walks the markers from top to bottom on screen, so yDp never decreases
    // and the gaps are non-negative.
    markers
        .sortedByDescending { it.altitudeM }
        .forEach { marker ->
            val yDp = (1f - (marker.altitudeM.coerceIn(0, scaleMaxM).toFloat() / scaleMaxM)) * cardHeightDp
            val gapRight = yDp - lastRightY
            val gapLeft = yDp - lastLeftY
            // Since gap is the minimum, the right side is chosen whenever gapRight reaches
            // minGapDp; otherwise the left side is taken if its gap suffices, and if neither does,
            // the larger gap wins.
            val gap = minOf(gapRight, gapLeft)
            val onLeft = when {
                // The highlighted marker always goes left, even if it lands closer than minGapDp
                // to the last left pill.
                marker.highlight -> true
                gap >= minGapDp -> false
                gapRight >= minGapDp -> false
                gapLeft >= minGapDp -> true
                // Example on an 885 dp card: 2962 m sits at 588.9 dp on the right, and 2800 m at
                // 605.1 dp then has a right gap of 16.2, so it goes left.
                gapLeft > gapRight -> true
                else -> false
            }
            result[marker.altitudeM] = onLeft
            // Only the chosen side's last position moves on, so each side is spaced independently.
            if (onLeft) lastLeftY = yDp else lastRightY = yDp
        }
    return result
}

@Composable
private fun MarkerChip(
    marker: ScaleMarker,
    onImage: Boolean,
    modifier: Modifier = Modifier,
    onLeft: Boolean = false,
) {
    // The highlighted chip uses primary colours; others are translucent white over the drawn
    // landscape or translucent surface on the literal gradient.
    val bg = when {
        marker.highlight -> MaterialTheme.colorScheme.primary
        onImage -> Color.White.copy(alpha = 0.88f)
        else -> MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    }
    val fg = if (marker.highlight) {
        MaterialTheme.colorScheme.onPrimary
    } else if (onImage) {
        Color(0xFF1C1F22)
    } else {
        MaterialTheme.colorScheme.onSurface
    }

    // Kurzer Verbindungsstrich in Pillenfarbe; bei onLeft rechts der Pille,
    // sonst links davon.
    val connector: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .width(6.dp)
                .height(2.dp)
                .background(bg),
        )
    }

    // The padding keeps chips off the card edge when the bias pins them to the left or right.
    Row(
        modifier = modifier.padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!onLeft) {
            connector()
            Spacer(modifier = Modifier.width(4.dp))
        }
        // Pills are capped at 160 dp; only the title and subtitle ellipsize, while the altitude
        // text keeps its full width.
        Surface(
            modifier = Modifier.widthIn(max = PILL_MAX_WIDTH),
            shape = RoundedCornerShape(10.dp),
            color = bg,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${marker.altitudeM} m",
                    color = fg,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight with fill = false lets the text column shrink to the leftover width
                // without stretching the pill.
                Column(modifier = Modifier.weight(1f, fill = false)) {
                    Text(
                        text = marker.title,
                        color = fg,
                        fontWeight = if (marker.highlight) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The subtitle is drawn only when present, dimmed to 70 % alpha.
                    marker.subtitle?.let {
                        Text(
                            text = it,
                            color = fg.copy(alpha = 0.7f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        if (onLeft) {
            Spacer(modifier = Modifier.width(4.dp))
            connector()
        }
    }
}

/**
 * Insertion order decides which marker survives distinctBy: with a shared altitude the earlier
 * marker wins, so a user altitude equal to a peak drops the highlighted marker, while a user
 * altitude of 0 m drops sea level instead.
 */
private fun buildMarkers(
    ownAltitudeM: Int,
    ctx: LocationContext,
    includeGlobalEverest: Boolean,
): List<ScaleMarker> = buildList {
    if (includeGlobalEverest) {
        add(ScaleMarker(altitudeM = ctx.everest.meters, title = ctx.everest.name, subtitle = null, highlight = false))
    }
    add(ScaleMarker(altitudeM = ctx.continentPeak.meters, title = ctx.continentPeak.name, subtitle = ctx.continentName, highlight = false))
    add(ScaleMarker(altitudeM = ctx.country.peak.meters, title = ctx.country.peak.name, subtitle = ctx.country.name, highlight = false))
    // Negative altitudes clamp to 0 m, which then removes the sea level marker added after it.
    add(ScaleMarker(altitudeM = ownAltitudeM.coerceAtLeast(0), title = "Da bin ich", subtitle = null, highlight = true))
    add(ScaleMarker(altitudeM = 0, title = "Meeresspiegel", subtitle = null, highlight = false))
}.distinctBy { it.altitudeM }
