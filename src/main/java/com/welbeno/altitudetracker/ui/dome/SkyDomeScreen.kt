/*
 * Renders a compass-style sky dome for sun and moon, with a legend, the drawing and elevation
 * readouts below it. SkyDomeScreen reads the optional sun and moon results and the device heading,
 * flattens them into plain lists and floats, and hands them to drawDoubleDome. drawDoubleDome
 * paints in a fixed back-to-front order: the lower grid, the paths and markers below the horizon,
 * a tinted horizon disc over them, then the upper grid, the paths, key-hour markers and current
 * positions above the horizon. Every drawing helper places points through DomeProjection and
 * scales the result by one shared centre and radius.
 */
package com.welbeno.altitudetracker.ui.dome

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import kotlin.math.min

/**
 * Rotierende Himmelskuppel (360°) – dreht sich um den Betrachter.
 * Horizontale Scheibe = Horizont, Kuppel darüber = Himmel oben, Kuppel darunter =
 * „unter dem Horizont" dargestellt.
 */
@Composable
fun SkyDomeScreen(
    sunResult: SunCalculator.SunResult? = null,
    moonResult: MoonCalculator.MoonResult? = null,
    azimuthDegrees: Float = 0f,
    modifier: Modifier = Modifier
) {
    // Theme colours are read here, in composable scope, because the Canvas draw lambda is not
    // composable and cannot read MaterialTheme itself.
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val outline = MaterialTheme.colorScheme.outline
    val surface = MaterialTheme.colorScheme.surface

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Himmelskuppel",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = "rotiert mit dir · Scheibe = Horizont · oben Himmel · unten unter dem Horizont",
            color = onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
        Spacer(Modifier.height(8.dp))

        // The legend colours match the stops used on the canvas: amber for the sun marker and the
        // light blue middle stop of MOON_GRADIENT.
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text("━ ☀ Sonne", color = Color(0xFFFFB300), style = MaterialTheme.typography.labelSmall)
            Text("━ 🌙 Mond", color = Color(0xFF90CAF9), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // matchParentSize keeps the canvas square, because the Box sizes itself with
            // aspectRatio(1f) and the radius in drawDoubleDome relies on that.
            Canvas(modifier = Modifier.matchParentSize()) {
                // Missing results become empty lists and null coordinates. The path helpers then
                // draw nothing, and the null checks in drawDoubleDome skip the markers.
                val sunPathPoints = sunResult?.sunPath24h.orEmpty()
                val sunCurrentAz = sunResult?.azimuthDegrees?.toFloat()
                val sunCurrentEl = sunResult?.elevationDegrees?.toFloat()
                val moonPathPoints = moonResult?.moonPath24h.orEmpty()
                val moonCurrentAz = moonResult?.azimuthDegrees?.toFloat()
                val moonCurrentEl = moonResult?.elevationDegrees?.toFloat()

                drawDoubleDome(
                    heading = azimuthDegrees,
                    sunPath24h = sunPathPoints,
                    sunCurrentAz = sunCurrentAz,
                    sunCurrentEl = sunCurrentEl,
                    moonPath24h = moonPathPoints,
                    moonCurrentAz = moonCurrentAz,
                    moonCurrentEl = moonCurrentEl,
                    moonPhaseEmoji = moonResult?.phaseEmoji ?: "🌙",
                    onSurface = onSurface,
                    onSurfaceVariant = onSurfaceVariant,
                    outline = outline,
                    surface = surface
                )
            }

            // The loading hint overlays the empty dome only while both results are absent. Once
            // either one arrives, the readout row below takes over.
            if (sunResult == null && moonResult == null) {
                Text(
                    text = "Lade GPS-Position…",
                    color = onSurfaceVariant.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // This row is mutually exclusive with the loading hint, and each side of it appears only
        // for the result that is present.
        if (sunResult != null || moonResult != null) {
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                if (sunResult != null) {
                    ElevationInfo(
                        icon = "☀",
                        elevation = sunResult.elevationDegrees,
                        color = Color(0xFFFFB300)
                    )
                }
                if (moonResult != null) {
                    ElevationInfo(
                        icon = moonResult.phaseEmoji,
                        elevation = moonResult.elevationDegrees,
                        color = Color(0xFF90CAF9)
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shows one body's elevation as a truncated whole-degree number and a coarse verbal band.
 */
@Composable
private fun ElevationInfo(icon: String, elevation: Double, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // toInt truncates toward zero, so -0.7° displays as "0°" while the band below still reads
        // "unter Horizont".
        Text(
            text = "$icon ${elevation.toInt()}°",
            color = color,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // The bands are checked in ascending order, and each bound is exclusive. For example, 10.0
        // falls to "niedrig", 29.9 also gives "niedrig", and exactly 60 reaches "hoch am Himmel".
        Text(
            text = when {
                elevation < -10 -> "tief unter Horizont"
                elevation < 0 -> "unter Horizont"
                elevation < 10 -> "knapp über Horizont"
                elevation < 30 -> "niedrig"
                elevation < 60 -> "mittelhoch"
                else -> "hoch am Himmel"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// ───────────────────────────── Zeichnen der Kuppel ─────────────────────────────

private val SUN_GRADIENT = listOf(
    Color(0xFF3E2723), Color(0xFFB71C1C), Color(0xFFD84315),
    Color(0xFFF57C00), Color(0xFFFFB300), Color(0xFFFFD54F),
    Color(0xFFFFB300), Color(0xFFF57C00), Color(0xFFD84315),
    Color(0xFFB71C1C), Color(0xFF3E2723)
)

/**
 * Kühler blauer Farbverlauf für die Mondbahn.
 */
private val MOON_GRADIENT = listOf(
    Color(0xFF1A237E), Color(0xFF283593), Color(0xFF5C6BC0),
    Color(0xFF90CAF9), Color(0xFF5C6BC0), Color(0xFF283593), Color(0xFF1A237E)
)

/**
 * Composes the whole dome. Draw order is the only layering mechanism here, so moving a call
 * changes what covers what. Content drawn before drawDisc sits under its translucent fill and
 * appears dimmed, while anything drawn after it stays on top.
 */
private fun DrawScope.drawDoubleDome(
    heading: Float,
    sunPath24h: List<SunCalculator.SunPathPoint>,
    sunCurrentAz: Float?,
    sunCurrentEl: Float?,
    moonPath24h: List<MoonCalculator.MoonPathPoint>,
    moonCurrentAz: Float?,
    moonCurrentEl: Float?,
    moonPhaseEmoji: String,
    onSurface: Color,
    onSurfaceVariant: Color,
    outline: Color,
    surface: Color
) {
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f
    // The 0.88 factor leaves a margin for compass letters, hour labels and marker rings near the
    // rim. On a 400 px wide canvas, radius = 200 × 0.88 = 176 px.
    val radius = min(w, h) / 2f * 0.88f

    // ── Alt-Az-Gitter: untere Kuppelhälfte (Hintergrund, schwach) ──
    drawWireframeHemisphere(
        heading, cx, cy, radius, isUpper = false,
        lineColor = outline.copy(alpha = 0.18f),
        parallelElevations = listOf(-30f, -60f)
    )

    // ── Sonnenbahn 24h unter Horizont (Hintergrund, halbtransparent) ──
    drawPath24h(
        path = sunPath24h,
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        colors = SUN_GRADIENT,
        strokeWidth = 2.5.dp.toPx(),
        onlyBelow = true,
        alpha = 0.35f
    )

    // ── Mondbahn 24h unter Horizont (Hintergrund, halbtransparent) ──
    drawPath24hMoon(
        path = moonPath24h.map { MoonPathPoint(it.hour, it.azimuthDegrees, it.elevationDegrees) },
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        colors = MOON_GRADIENT,
        strokeWidth = 2.2.dp.toPx(),
        onlyBelow = true,
        alpha = 0.35f,
        showMoonPhases = true
    )

    // Aktuelle Position unter dem Horizont als kleiner Marker (halbtransparent).
    if (sunCurrentAz != null && sunCurrentEl != null && sunCurrentEl < 0f) {
        // Bodies below the horizon get a smaller, half-transparent marker here so that the disc
        // drawn later tints them. The matching opaque call further down handles elevation ≥ 0, so
        // a body is drawn exactly once.
        drawCelestialMarker(
            azDeg = sunCurrentAz,
            elDeg = sunCurrentEl,
            heading = heading,
            cx = cx, cy = cy, radius = radius,
            fillColor = Color(0xFFFFD54F).copy(alpha = 0.55f),
            ringColor = Color(0xFFFFB300).copy(alpha = 0.7f),
            label = "☀",
            alpha = 0.6f,
            sizeDp = 6f
        )
    }
    // Same split as the sun: strictly negative elevation here, and zero or above in the upper
    // pass.
    if (moonCurrentAz != null && moonCurrentEl != null && moonCurrentEl < 0f) {
        drawCelestialMarker(
            azDeg = moonCurrentAz,
            elDeg = moonCurrentEl,
            heading = heading,
            cx = cx, cy = cy, radius = radius,
            fillColor = Color(0xFF90CAF9).copy(alpha = 0.55f),
            ringColor = Color(0xFF5C6BC0).copy(alpha = 0.7f),
            label = moonPhaseEmoji,
            alpha = 0.6f,
            sizeDp = 5f
        )
    }

    // ── Gefüllte Scheibe = Horizont-Fläche (deckt unsichtbares Netz ab) ──
    drawDisc(
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        fillColor = surface.copy(alpha = 0.12f),
        outlineColor = outline.copy(alpha = 0.75f),
        labelColor = onSurface
    )

    // ── Alt-Az-Gitter: drähtiges "Über-dem-Horizont"-Netz ──
    drawWireframeHemisphere(
        heading, cx, cy, radius, isUpper = true,
        lineColor = outline.copy(alpha = 0.45f),
        parallelElevations = listOf(30f, 60f)
    )

    // ── Sonnenbahn 24h über Horizont (sichtbarer Farbverlauf je Stunde) ──
    drawPath24h(
        path = sunPath24h,
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        colors = SUN_GRADIENT,
        strokeWidth = 3.5.dp.toPx(),
        onlyBelow = false,
        alpha = 0.85f
    )

    // ── Mondbahn 24h über Horizont (sichtbarer Farbverlauf je Stunde) ──
    drawPath24hMoon(
        path = moonPath24h.map { MoonPathPoint(it.hour, it.azimuthDegrees, it.elevationDegrees) },
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        colors = MOON_GRADIENT,
        strokeWidth = 3.0.dp.toPx(),
        onlyBelow = false,
        alpha = 0.8f,
        showMoonPhases = true
    )

    // ── Key-Stunden (Sonne) über dem Horizont ──
    drawKeyHourMarkers(
        points = sunPath24h.filter { it.isKeyHour && it.elevationDegrees >= 0.0 },
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        color = Color(0xFFFF8F00)
    )

    // ── Key-Stunden (Mond) über dem Horizont, blauer Ton ──
    drawKeyHourMarkers(
        points = moonPath24h.filter { it.isKeyHour && it.elevationDegrees >= 0.0 }
            .map { SunCalculator.SunPathPoint(it.hour, it.azimuthDegrees, it.elevationDegrees, true) },
        heading = heading,
        cx = cx, cy = cy, radius = radius,
        color = Color(0xFF5C6BC0)
    )

    // ── Aktuelle Sonnenposition (oben auf Kuppel) ──
    if (sunCurrentAz != null && sunCurrentEl != null && sunCurrentEl >= 0f) {
        // Elevation exactly 0 counts as visible and is drawn full size above the disc.
        drawCelestialMarker(
            azDeg = sunCurrentAz,
            elDeg = sunCurrentEl,
            heading = heading,
            cx = cx, cy = cy, radius = radius,
            fillColor = Color(0xFFFFD54F),
            ringColor = Color(0xFFFFB300),
            label = "☀",
            alpha = 1f,
            sizeDp = 8f
        )
    }

    // ── Aktuelle Mondposition mit Phasen-Emoji ──
    if (moonCurrentAz != null && moonCurrentEl != null && moonCurrentEl >= 0f) {
        // The moon marker uses the phase emoji as its label and is one dp smaller than the sun's.
        drawCelestialMarker(
            azDeg = moonCurrentAz,
            elDeg = moonCurrentEl,
            heading = heading,
            cx = cx, cy = cy, radius = radius,
            fillColor = Color(0xFF90CAF9),
            ringColor = Color(0xFF5C6BC0),
            label = moonPhaseEmoji,
            alpha = 1f,
            sizeDp = 7f
        )
    }
}

/**
 * Zeichnet das Gitternetz einer Seite der Kuppel (Meridiane alle 45° + Parallelkreise).
 */
private fun DrawScope.drawWireframeHemisphere(
    heading: Float,
    cx: Float, cy: Float, radius: Float,
    isUpper: Boolean,
    lineColor: Color,
    parallelElevations: List<Float>
) {
    // Converted per call from dp, so grid lines keep the same physical thickness on every screen
    // density.
    val strokeW = 0.8.dp.toPx()

    // Parallelkreise (Höhenkreise)
    for (elDeg in parallelElevations) {
        // Only the requested elevations are drawn. The caller passes ±30° and ±60°, and the
        // horizon ring itself comes from drawDisc.
        val pts = DomeProjection.sampleParallel(
            elevationDeg = elDeg, headingDeg = heading,
            steps = 72
        )
        drawPolyline(pts, cx, cy, radius, lineColor, strokeW)
    }

    // Meridiane (0..315° Azimut, alle 45° eine Linie)
    for (azDeg in 0..359 step 45) {
        // These samples are used only for the upper dome. The lower branch below samples the
        // meridian again without onlyUpper and keeps just its first 13 points.
        val pts = DomeProjection.sampleMeridian(
            azimuthDeg = azDeg.toFloat(), headingDeg = heading,
            steps = 24, onlyUpper = true
        )
        // Untere Kuppel: nur die ersten 13 Punkte des unteren Meridians
        val filtered = if (isUpper) pts else DomeProjection.sampleMeridian(
            azimuthDeg = azDeg.toFloat(), headingDeg = heading,
            steps = 24
        ).take(13)
        drawPolyline(filtered, cx, cy, radius, lineColor, strokeW)
    }
}

/**
 * Zeichnet die gefüllte Horizont-Scheibe plus
 * Horizont-Außenrand und Kompass-Beschriftungen.
 */
private fun DrawScope.drawDisc(
    heading: Float,
    cx: Float, cy: Float, radius: Float,
    fillColor: Color,
    outlineColor: Color,
    labelColor: Color
) {
    // Scheibe = Polygon auf dem Horizont-Rand (el = 0°).
    val discPts: List<DomeProjection.Projected> = DomeProjection
        .sampleParallel(0f, heading, steps = 72)

    // The disc polygon runs through the elevation 0° samples scaled around the centre. close()
    // joins the last sample back to the first, so the fill has no gap.
    val path = Path().apply {
        moveTo(cx + discPts[0].x * radius, cy + discPts[0].y * radius)
        for (i in 1 until discPts.size) {
            lineTo(cx + discPts[i].x * radius, cy + discPts[i].y * radius)
        }
        close()
    }
    // The fill alpha is low (0.12), so grid lines and paths drawn earlier stay visible through the
    // disc but are muted.
    drawPath(path = path, color = fillColor)

    // Horizont-Außenrand
    drawPolyline(discPts, cx, cy, radius, outlineColor, 1.6.dp.toPx())

    // Kompass-Beschriftungen am Horizont-Rand
    val nativePaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = 13.dp.toPx()
        isFakeBoldText = true
        color = labelColor.toArgb()
    }
    // Compass letters use German abbreviations, with "O" for east.
    val labels = listOf("N" to 0f, "O" to 90f, "S" to 180f, "W" to 270f)
    for ((label, azDeg) in labels) {
        // The letters are projected at elevation -6° rather than 0°, which offsets them from the
        // horizon ring so they do not sit on the line.
        val proj = DomeProjection.project(azDeg, -6f, heading)
        val px = cx + proj.x * radius
        val py = cy + proj.y * radius
        // Adding a third of the text size to y shifts the baseline down, so the glyph is roughly
        // centred on the projected point rather than sitting above it.
        drawContext.canvas.nativeCanvas.drawText(
            label, px, py + nativePaint.textSize / 3f, nativePaint
        )
    }
}

/**
 * Zeichnet 24h-Bahn als kontinuierliche Linie, aufgeteilt in Segmente mit
 * interpoliertem Farbverlauf zwischen den übergebenen Farbstops.
 */
private fun DrawScope.drawPath24h(
    path: List<SunCalculator.SunPathPoint>,
    heading: Float,
    cx: Float, cy: Float, radius: Float,
    colors: List<Color>,
    strokeWidth: Float,
    onlyBelow: Boolean,
    alpha: Float
) {
    // At least two points are needed to form one segment.
    if (path.size < 2) return

    for (i in 0 until path.size - 1) {
        val p1 = path[i]
        val p2 = path[i + 1]
        val e1Below = p1.elevationDegrees < 0
        val e2Below = p2.elevationDegrees < 0
        // Both ends must lie on the same side of the horizon. A segment that crosses the horizon
        // (one end < 0, the other ≥ 0) is drawn in neither the below pass nor the above pass.
        val include = if (onlyBelow) e1Below && e2Below else !e1Below && !e2Below
        if (!include) continue

        val proj1 = DomeProjection.project(
            p1.azimuthDegrees.toFloat(), p1.elevationDegrees.toFloat(), heading
        )
        val proj2 = DomeProjection.project(
            p2.azimuthDegrees.toFloat(), p2.elevationDegrees.toFloat(), heading
        )
        // The colour position is the segment's midpoint fraction along the whole list. With 24
        // points, segment 0 gets 0.5/24 ≈ 0.021 and segment 22 gets 22.5/24 ≈ 0.94. The fraction
        // never reaches 1, so the last stop is approached but not hit exactly.
        val frac = (i + 0.5f) / path.size

        // The gradient's own alpha is replaced, not multiplied, so every segment in one pass
        // shares the caller's alpha.
        val segColor = lerpColorList(colors, frac).copy(alpha = alpha)
        drawLine(
            color = segColor,
            start = Offset(cx + proj1.x * radius, cy + proj1.y * radius),
            end = Offset(cx + proj2.x * radius, cy + proj2.y * radius),
            strokeWidth = strokeWidth
        )
    }
}

/** Zeichnet die Mondbahn über [drawPath24h], umgewandelt in Sonnenbahn-Punkte. */
private fun DrawScope.drawPath24hMoon(
    path: List<MoonPathPoint>,
    heading: Float,
    cx: Float, cy: Float, radius: Float,
    colors: List<Color>,
    strokeWidth: Float,
    onlyBelow: Boolean,
    alpha: Float,
    showMoonPhases: Boolean
) {
    // Moon points are rebuilt as sun path points with the key-hour flag false, so the sun path
    // drawing code can be reused. drawPath24h does not read that flag.
    val adapted = path.map {
        SunCalculator.SunPathPoint(it.hour, it.azimuthDegrees, it.elevationDegrees, false)
    }
    drawPath24h(adapted, heading, cx, cy, radius, colors, strokeWidth, onlyBelow, alpha)
}

/** Zeichnet Key-Stunde-Marker als Punkt + Text. */
private fun DrawScope.drawKeyHourMarkers(
    points: List<SunCalculator.SunPathPoint>,
    heading: Float,
    cx: Float, cy: Float, radius: Float,
    color: Color
) {
    // Sizes are converted from dp once per call, before the loop, rather than per marker.
    val textSizePx = 14.dp.toPx()
    val yOffset = 12.dp.toPx()
    val nativePaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = textSizePx
        isFakeBoldText = true
        this.color = color.toArgb()
        // A faint dark shadow (alpha 80/255, offset 1 px down) keeps the hour labels readable over
        // the lines.
        setShadowLayer(
            2f, 0f, 1f,
            android.graphics.Color.argb(80, 0, 0, 0)
        )
    }
    // Callers already filter the points to key hours at elevation ≥ 0, so every point passed in is
    // drawn.
    for (pt in points) {
        val proj = DomeProjection.project(
            pt.azimuthDegrees.toFloat(), pt.elevationDegrees.toFloat(), heading
        )
        val px = cx + proj.x * radius
        val py = cy + proj.y * radius
        drawCircle(color = color.copy(alpha = 0.7f), radius = 3.dp.toPx(), center = Offset(px, py))
        // The label sits 12 dp above the dot, and pt.hour is printed as-is with an "h" suffix.
        drawContext.canvas.nativeCanvas.drawText("${pt.hour}h", px, py - yOffset, nativePaint)
    }
}

/**
 * Zeichnet einen aktuellen Himmelskörper (Sonne/Mond) als Emoji-beschrifteten Punkt
 * auf der Kuppelhülle.
 */
private fun DrawScope.drawCelestialMarker(
    azDeg: Float,
    elDeg: Float,
    heading: Float,
    cx: Float, cy: Float, radius: Float,
    fillColor: Color,
    ringColor: Color,
    label: String,
    alpha: Float,
    sizeDp: Float
) {
    val proj = DomeProjection.project(azDeg, elDeg, heading)
    val px = cx + proj.x * radius
    val py = cy + proj.y * radius
    // The ring is drawn first and 1.5 dp larger than the fill, so it shows as a rim around the
    // filled circle drawn over it.
    val r = sizeDp.dp.toPx()
    drawCircle(color = ringColor, radius = r + 1.5.dp.toPx(), center = Offset(px, py))
    drawCircle(color = fillColor, radius = r, center = Offset(px, py))

    val nativePaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = 13.dp.toPx()
        // Scales the 0..1 alpha to the Paint's 0..255 range and clamps it. For example, 0.6
        // becomes 153, and out-of-range inputs are pinned to 0 or 255.
        this.alpha = (255 * alpha).toInt().coerceIn(0, 255)
    }
    drawContext.canvas.nativeCanvas.drawText(label, px, py + nativePaint.textSize / 3f, nativePaint)
}

/** Zeichnet eine Polyline aus projizierten Punkten. */
private fun DrawScope.drawPolyline(
    points: List<DomeProjection.Projected>,
    cx: Float, cy: Float, radius: Float,
    color: Color,
    strokeWidth: Float
) {
    // Consecutive samples are joined with straight lines, so curve smoothness depends on how many
    // samples the caller requests (for example, 72 for parallels and 24 for meridians).
    if (points.size < 2) return
    for (i in 0 until points.size - 1) {
        val a = points[i]
        val b = points[i + 1]
        drawLine(
            color = color,
            start = Offset(cx + a.x * radius, cy + a.y * radius),
            end = Offset(cx + b.x * radius, cy + b.y * radius),
            strokeWidth = strokeWidth
        )
    }
}

/** Interpoliert zwischen mehreren Farbstops (Liste) an Position [0..1]. */
private fun lerpColorList(colors: List<Color>, progress: Float): Color {
    // An empty stop list yields white and a single stop yields that colour, so the indexing below
    // always has at least two stops.
    if (colors.isEmpty()) return Color.White
    if (colors.size == 1) return colors[0]
    val p = progress.coerceIn(0f, 1f)
    val segCount = colors.size - 1
    val segFloat = p * segCount
    // The segment index is capped at segCount-1 so that progress 1.0 stays in range. With 11
    // stops, segCount is 10, and progress 1 gives segFloat 10 → seg 9 and segP 1, which returns
    // the last stop. Progress 0.45 gives segFloat 4.5 → seg 4 and segP 0.5, which blends stops 4
    // and 5 evenly.
    val seg = segFloat.toInt().coerceAtMost(segCount - 1)
    val segP = segFloat - seg
    return lerpColor(colors[seg], colors[seg + 1], segP)
}

/**
 * Linear blend per channel, including alpha. t = 0 returns a, t = 1 returns b, and t = 0.5 gives
 * the channel-wise midpoint.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    return Color(
        red = a.red + (b.red - a.red) * t,
        green = a.green + (b.green - a.green) * t,
        blue = a.blue + (b.blue - a.blue) * t,
        alpha = a.alpha + (b.alpha - a.alpha) * t
    )
}
