package com.welbeno.altitudetracker.astro

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure geometry helpers for the planet and moon drawings.
 */
object PlanetGeometry {

    /** Moon world position from angle phase (0–1) and orbital params in screen space. */
    fun moonPositionFromPhase(
        earthX: Float,
        earthY: Float,
        sunX: Float,
        sunY: Float,
        orbitRadius: Float,
        phase01: Double,
    ): Pair<Float, Float> {
        val toSun = atan2((sunY - earthY).toDouble(), (sunX - earthX).toDouble())
        // Phase 0 puts the Moon on the Sun side of Earth, and 0.5 puts it opposite.
        val moonAngle = 2.0 * phase01 * PI + toSun
        val mx = (orbitRadius * cos(moonAngle)).toFloat() + earthX
        val my = (orbitRadius * sin(moonAngle)).toFloat() + earthY
        return mx to my
    }

    /** Illuminated fraction 0–1 for elongation angle between Earth→Sun and Earth→Moon. */
    fun illuminatedFractionFromElongation(elongationRad: Double): Double {
        // Gives 0 at elongation 0 (Moon toward the Sun), 0.5 at π/2 and 1 at π. Since cos is
        // periodic, the angle needs no normalizing.
        return (1.0 - cos(elongationRad)) / 2.0
    }

    /**
     * Elongation angle in [0, 2π): Earth→Moon vs Earth→Sun.
     */
    fun elongationAngleFromPositions(
        moonX: Float,
        moonY: Float,
        earthX: Float,
        earthY: Float,
        sunX: Float,
        sunY: Float,
    ): Double {
        val toMoon = atan2((moonY - earthY).toDouble(), (moonX - earthX).toDouble())
        val toSun = atan2((sunY - earthY).toDouble(), (sunX - earthX).toDouble())
        var diff = toMoon - toSun
        // atan2 gives values in (-π, π], so the difference lies in (-2π, 2π) and each loop runs at
        // most once. For example, toMoon -π/2 and toSun π/2 give -π, which becomes π.
        while (diff < 0) diff += 2.0 * PI
        while (diff >= 2.0 * PI) diff -= 2.0 * PI
        return diff
    }

    /**
     * Angle (rad) from Sun to body — base direction for the terminator midpoint.
     */
    fun terminatorMidAngleRad(bodyX: Float, bodyY: Float, sunX: Float, sunY: Float): Double =
        atan2((bodyY - sunY).toDouble(), (bodyX - sunX).toDouble())

    /**
     * Signed ratio in [-1, 1] for crescent vs gibbous terminator curvature.
     */
    fun crescentSignedRatio(illuminated: Double): Double = 1.0 - 2.0 * illuminated
}
