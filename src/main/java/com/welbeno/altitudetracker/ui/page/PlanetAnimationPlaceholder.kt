package com.welbeno.altitudetracker.ui.page

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

import com.welbeno.altitudetracker.astro.PlanetGeometry

import kotlin.random.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Animated card with a twinkling star field, the Sun, the Earth on an
 * elliptical orbit and the Moon orbiting the Earth.
 *
 * All geometry comes from [PlanetGeometry]:
 *
 * - The Sun sits off the centre of the drawn orbit ellipse; the Earth is
 *   placed at a fixed angle on that ellipse and spins with the animation.
 * - [PlanetGeometry.moonPositionFromPhase] places the Moon on its orbit
 *   around the Earth from [moonPhase01]. The lit part of the Moon is
 *   shaped with [PlanetGeometry.illuminatedFractionFromElongation] so it
 *   matches the Moon's position relative to the Sun.
 *
 * The Earth's night side faces away from the Sun
 * ([PlanetGeometry.terminatorMidAngleRad]).
 */
@Composable
fun PlanetAnimationPlaceholder(
    /** Moon phase (0→1) that positions the Moon on its orbit. */
    moonPhase01: Double = 0.5,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "planet-anim")
    // One Earth rotation per minute.
    val dayProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(60_000, easing = LinearEasing)),
        label = "earth-spin"
    )
    // This 8 s cycle drives both the star twinkle and the Sun's pulse and ray drift.
    val twinkleProgress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(8_000, easing = LinearEasing)),
        label = "twinkle"
    )
    val stars = remember {
        // The fixed seed gives the same star layout on every launch. remember keeps the list
        // across recompositions, so stars don't jump.
        val rng = Random(42)
        List(110) {
            Star(
                xFrac = rng.nextFloat(),
                yFrac = rng.nextFloat(),
                radiusDp = 0.4f + rng.nextFloat() * 1.3f,
                brightness = 0.3f + rng.nextFloat() * 0.6f,
                twinklePhase = rng.nextFloat() * 2f * PI.toFloat(),
                twinkleAmp = 0.15f + rng.nextFloat() * 0.45f
            )
        }
    }

    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF0A1124)
        )
    ) {
        // Height is width / 1.6. At 1000 px wide this is 625 px high, giving a = 320, b = 187.5,
        // and the Sun sits 89.6 px left of centre.
        Canvas(
            modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
            onDraw = {
                val twinklePhi = (twinkleProgress * 2.0 * PI).toFloat()
                // Stars: steady base brightness + individual twinkling.
                stars.forEach { s ->
                    val flicker = (sin(s.twinklePhase + twinklePhi) * 0.5f + 0.5f)
                    // Alpha ranges from brightness * (1 - twinkleAmp) up to brightness. For
                    // example, brightness 0.8 and amp 0.5 give 0.4..0.8, so no star ever fades out
                    // completely.
                    val alpha = (s.brightness * (1f - s.twinkleAmp) +
                        s.brightness * s.twinkleAmp * flicker).coerceIn(0f, 1f)
                    drawCircle(
                        color = Color.White.copy(alpha = alpha),
                        radius = s.radiusDp.dp.toPx(),
                        center = Offset(s.xFrac * size.width, s.yFrac * size.height)
                    )
                }

                val cx = size.width / 2f
                val cy = size.height / 2f
                val a = size.width * 0.32f  // semi-major axis (Earth–Sun ellipse)
                val b = size.height * 0.30f // semi-minor axis

                val eccentricityVisual = 0.28f

                val sunCenter = Offset(cx - a * eccentricityVisual, cy) // Sun offset from ellipse center (focus)
                val sunRadius = 15.dp.toPx()
                val glowOuter = 40.dp.toPx()
                val rayLength = 26.dp.toPx()
                drawSun(sunCenter, sunRadius, glowOuter, rayLength, twinkleProgress)

                // Faint orbit ellipse.
                drawOval(
                    color = Color.White.copy(alpha = 0.07f),
                    topLeft = Offset(cx - a, cy - b),
                    size = Size(2f * a, 2f * b),
                    style = Stroke(width = 1.dp.toPx())
                )
                // Fixed angle of the Earth on the orbit ellipse.
                val earthBahnWinkel = (0.18 * PI).toFloat()

                val earthCenter = Offset(cx + a * cos(earthBahnWinkel), cy + b * sin(earthBahnWinkel))
                val earthRadius = 16.dp.toPx()

                val moonOrbitRadius = 50.dp.toPx()
                val moonPlanRadius = 5.5f.dp.toPx()
                val mPos = PlanetGeometry.moonPositionFromPhase(
                    earthX = earthCenter.x, earthY = earthCenter.y,
                    sunX = sunCenter.x, sunY = sunCenter.y,
                    orbitRadius = moonOrbitRadius,
                    phase01 = moonPhase01
                )
                val moonCenter = Offset(mPos.first, mPos.second)

                // Sun–Earth–Moon elongation → illuminated fraction, which
                // drives the drawn lit part of the Moon.
                val elongation = PlanetGeometry.elongationAngleFromPositions(
                    moonX = moonCenter.x, moonY = moonCenter.y,
                    earthX = earthCenter.x, earthY = earthCenter.y,
                    sunX = sunCenter.x, sunY = sunCenter.y
                )
                val illuminated = PlanetGeometry.illuminatedFractionFromElongation(
                    elongation
                )

                drawCircle(
                    color = Color.White.copy(alpha = 0.07f),
                    radius = moonOrbitRadius,
                    center = earthCenter,
                    style = Stroke(width = 0.6.dp.toPx())
                )

                drawEarth(
                    planetCenter = earthCenter,
                    sunCenter = sunCenter,
                    radiusPx = earthRadius,
                    rotationFrac = dayProgress
                )

                drawMoon(
                    moonCenter = moonCenter,
                    sunCenter = sunCenter,
                    radius = moonPlanRadius,
                    illuminatedFraction = illuminated
                )
            }
        )
    }
}

/**
 * Sun with a layered soft glow, a ring of pulsing rays that slowly turn
 * with [cyclePhase], and a bright core on top.
 */
private fun DrawScope.drawSun(
    center: Offset,
    coreRadiusPx: Float,
    glowOuterPx: Float,
    rayLengthPx: Float,
    cyclePhase: Float   // 0→1 over one loop
) {
    val goldenCore = Color(0xFFFFD24A)
    val warmCenter = Color(0xFFFFE07A)

    // Layered soft glow around the core.
    drawCircle(
        color = goldenCore.copy(alpha = 0.08f),
        radius = glowOuterPx,
        center = center
    )
    drawCircle(
        color = goldenCore.copy(alpha = 0.14f),
        radius = glowOuterPx * 0.78f,
        center = center
    )
    // Smaller discs stack over the larger ones, so opacity builds up towards the core.
    drawCircle(
        color = goldenCore.copy(alpha = 0.28f),
        radius = glowOuterPx * 0.55f,
        center = center
    )

    // Flaring corona rays.
    val flareBursts = 10
    // 0..1 smooth pulse over one cycle.
    val burstPulse = sin((cyclePhase * 2.0 * PI).toFloat()) * 0.5f + 0.5f
    // The drift of 0.4π per cycle equals two ray spacings (2π/10 each), and burstPulse is 0.5 at
    // both ends of the cycle. When cyclePhase wraps from 1 to 0, every ray lands where another ray
    // was, so the loop shows no jump. Changing flareBursts or the 0.4 factor breaks this.
    repeat(flareBursts) { i ->
        val baseAngle = i * (2 * PI) / flareBursts
        // Rays slowly turn with the cycle.
        val driftAngle = (baseAngle + cyclePhase * 0.4 * PI).toFloat()
        // Ray length varies with its angle and the pulse.
        val scale = 0.85f + 0.2f * sin(3f * driftAngle + 1.5f * burstPulse)
        // Brightness follows the pulse.
        val burst = 0.6f + 0.4f * burstPulse
        // scale lies in 0.65..1.05, so each ray is 0.65..1.05 × rayLengthPx. Starting 1 px outside
        // the core keeps rays off the core edge.
        val len = rayLengthPx * scale
        val startRadius = coreRadiusPx + 1f
        val endRadius = coreRadiusPx + len
        val sx = center.x + cos(driftAngle) * startRadius
        val sy = center.y + sin(driftAngle) * startRadius
        val ex = center.x + cos(driftAngle) * endRadius
        val ey = center.y + sin(driftAngle) * endRadius
        drawLine(
            color = warmCenter.copy(alpha = 0.35f * burst),
            start = Offset(sx, sy),
            end = Offset(ex, ey),
            strokeWidth = 1.5.dp.toPx()
        )
    }

    // Bright core drawn on top.
    drawCircle(
        color = warmCenter,
        radius = coreRadiusPx,
        center = center
    )
}

/**
 * Earth with land patches that rotate with the day progress, a darkened
 * night half facing away from the Sun and a soft atmosphere band at the rim.
 */
private fun DrawScope.drawEarth(
    planetCenter: Offset,
    sunCenter: Offset,
    radiusPx: Float,
    rotationFrac: Float
) {
    val waterDeep = Color(0xFF1F4F8C)
    val landGreen = Color(0xFF4A7A3D)
    val bandAtmosphere = Color(0xFF7AB6FF)

    // Soft atmosphere band just outside the solid body.
    drawCircle(
        color = bandAtmosphere.copy(alpha = 0.18f),
        radius = radiusPx * 1.22f,
        center = planetCenter
    )
    drawCircle(
        color = bandAtmosphere.copy(alpha = 0.10f),
        radius = radiusPx * 1.38f,
        center = planetCenter
    )

    // Deep-ocean base sphere.
    drawCircle(color = waterDeep, radius = radiusPx, center = planetCenter)

    // Continents: green patches that rotate across the disk with
    // dayProgress. Patches whose sin(longitude) is below -0.1 are on the
    // back side and are not drawn; the others fade in towards the front.
    val rot = (rotationFrac * 2.0 * PI).toFloat()
    // Each entry holds longitude offset (rad), latitude (rad) and patch radius as a fraction.
    // Drawn radius is radiusPx * patchR * 0.5, e.g. 0.55 gives 0.275 of the Earth radius.
    val tiles = listOf(
        Triple(0f, -0.10f, 0.55f),
        Triple(1.7f, 0.25f, 0.45f),
        Triple(3.3f, -0.05f, 0.50f),
        Triple(4.8f, 0.15f, 0.40f)
    )
    tiles.forEach { (lonOff, lat, patchR) ->
        val ang = lonOff + rot
        val frontness = sin(ang)
        if (frontness < -0.1f) return@forEach // hidden on the back face
        // The 0.85 factor pulls patch centres inward from the rim.
        val tx = planetCenter.x + radiusPx * cos(lat) * cos(ang) * 0.85f
        // Canvas y grows downward, so subtracting puts positive latitudes above the centre.
        val ty = planetCenter.y - radiusPx * sin(lat) * 0.85f
        // Maps frontness -0.1..1 to alpha 0..1. For example, frontness 0.45 gives 0.5.
        val tileAlpha = ((frontness + 0.1f) / 1.1f).coerceIn(0f, 1f)
        drawCircle(
            color = landGreen.copy(alpha = 0.85f * tileAlpha),
            radius = radiusPx * patchR * 0.5f,
            center = Offset(tx, ty)
        )
    }

    // Night half: darker half on the side facing away from the Sun.
    val termAngle = PlanetGeometry.terminatorMidAngleRad(
        planetCenter.x, planetCenter.y, sunCenter.x, sunCenter.y
    )
    val termDeg = (termAngle * 180.0 / PI).toFloat()
    // Compose arcs take degrees clockwise from the +x axis. Starting 90° before termDeg with a
    // 180° sweep centres the dark half on termDeg.
    drawArc(
        color = Color(0xFF0A1A33).copy(alpha = 0.80f),
        startAngle = termDeg - 90f,
        sweepAngle = 180f,
        useCenter = true,
        topLeft = Offset(planetCenter.x - radiusPx, planetCenter.y - radiusPx),
        size = Size(2f * radiusPx, 2f * radiusPx)
    )
}

/**
 * Pale disc first. Then, unless nearly full or new, a shadow half and a terminator ellipse are
 * rotated to the angle from terminatorMidAngleRad.
 */
private fun DrawScope.drawMoon(
    moonCenter: Offset,
    sunCenter: Offset,
    radius: Float,
    illuminatedFraction: Double
) {
    val moonPale = Color(0xFFE2E2E2)
    val moonShadow = Color(0xFF1E2030)

    drawCircle(color = moonPale, radius = radius, center = moonCenter)

    // At ~0%/100% return early to avoid any transform math.
    if (illuminatedFraction >= 0.985) {
        // From 0.985 up, only the plain pale disc is shown.
        return
    }
    // The shadow disc is 0.97 of the radius, so a thin pale rim stays visible.
    if (illuminatedFraction <= 0.015) {
        drawCircle(color = moonShadow.copy(alpha = 0.92f), radius = radius * 0.97f, center = moonCenter)
        return
    }

    // Crescent aligned to the direction away from the Sun.
    val toSunAngle = PlanetGeometry.terminatorMidAngleRad(
        moonCenter.x, moonCenter.y, sunCenter.x, sunCenter.y
    )
    val toSunDeg = (toSunAngle * 180.0 / PI).toFloat()
    val ratio = PlanetGeometry.crescentSignedRatio(illuminatedFraction)
    // Half-width of the terminator ellipse. For example, ratio -0.5 with radius 10 px gives a
    // 10×20 px pale ellipse.
    val w = (abs(ratio) * radius).toFloat()
    // A positive ratio draws a dark ellipse that widens the shadow beyond half the disc. Otherwise
    // an opaque pale ellipse repaints part of the shadow half.
    val ellipseIsDark = ratio > 0.0
    val terminatorColor = if (ellipseIsDark) moonShadow.copy(alpha = 0.92f) else moonPale

    // Always compose as shadow hemisphere + terminator ellipse to avoid holes.
    withTransform({ rotate(toSunDeg, moonCenter) }) {
        // In the rotated frame this arc covers -90°..90°, the half on the +x side. After rotation
        // it is centred on toSunDeg, matching the night half drawn for the Earth.
        drawArc(
            color = moonShadow.copy(alpha = 0.92f),
            startAngle = -90f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = Offset(moonCenter.x - radius, moonCenter.y - radius),
            size = Size(2f * radius, 2f * radius)
        )
        // Ellipses under a tenth of a pixel wide would change nothing visible.
        if (w > 0.1f) {
            drawOval(
                color = terminatorColor,
                topLeft = Offset(moonCenter.x - w, moonCenter.y - radius),
                size = Size(2f * w, 2f * radius)
            )
        }
    }
}
