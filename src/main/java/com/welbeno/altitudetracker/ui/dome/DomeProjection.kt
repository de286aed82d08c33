package com.welbeno.altitudetracker.ui.dome

import kotlin.math.cos
import kotlin.math.sin

/**
 * Orthographic projection of sky directions onto a dome seen from the side, tipped toward
 * the viewer by a tilt angle. Azimuths are taken relative to the device heading.
 */
internal object DomeProjection {

    /** Projected position plus its depth along the view axis (positive = toward the camera). */
    data class Projected(
        val x: Float,
        val y: Float,
        val depth: Float,
        /** True when on the sky's visible (upper) hemisphere. */
        val upperHemisphere: Boolean,
    )

    /** Default angle, in degrees, the dome is tipped toward the viewer. */
    const val DEFAULT_TILT_DEGREES = 15f

    /**
     * Projects a sky direction onto the tilted dome.
     *
     * @param azimuthDeg   compass bearing (0 = North, 90 = East).
     * @param elevationDeg altitude above the horizon, in [-90, 90]; negative is below the horizon.
     * @param headingDeg   device azimuth; azimuths are drawn relative to it.
     * @param tiltDeg      how far the view tips down onto the dome; 0 looks along the horizon.
     *
     * Final screen: [x] right, [y] down, [depth] toward-positive (nearer the viewer).
     */
    fun project(
        azimuthDeg: Float,
        elevationDeg: Float,
        headingDeg: Float,
        tiltDeg: Float = DEFAULT_TILT_DEGREES,
    ): Projected {
        // Relative azimuth needs no wrapping to [0, 360) because only its sine and cosine are
        // used.
        val phi = Math.toRadians((azimuthDeg - headingDeg).toDouble())
        val theta = Math.toRadians(elevationDeg.toDouble())
        val ct = cos(theta)

        // World frame: +x = East, +y = South, +z = Up.
        val wx = sin(phi) * ct
        // Azimuth 0 (straight ahead) points to -y, the far side of the dome; 90 points to +x.
        val wy = -cos(phi) * ct
        val wz = sin(theta)

        // Camera axes: right=(1,0,0), up=(0,-sin t,cos t), toward-viewer=(0,cos t,sin t).
        val t = Math.toRadians(tiltDeg.toDouble())
        val ct2 = cos(t)
        val st = sin(t)
        val sx = wx
        val sy = wy * ct2 + wz * st
        val depth = -wy * st + wz * ct2

        // The value held in depth is the up-axis component and sy the toward-viewer one; up is
        // negated because screen y grows downward. Example, tilt 15: ahead on the horizon gives y
        // -0.26, depth -0.97; zenith gives y -0.97, depth 0.26.
        return Projected(sx.toFloat(), (-depth).toFloat(), sy.toFloat(), elevationDeg >= 0f)
    }

    /** Samples a celestial parallel ring (constant elevation) across all azimuths. */
    fun sampleParallel(
        elevationDeg: Float,
        headingDeg: Float,
        tiltDeg: Float = DEFAULT_TILT_DEGREES,
        steps: Int = 72,
    ): List<Projected> {
        val result = ArrayList<Projected>(steps + 1)
        // Inclusive range yields steps + 1 points; the last (360) repeats the first so the ring
        // closes.
        for (i in 0..steps) {
            val az = 360f * i / steps
            result.add(project(az, elevationDeg, headingDeg, tiltDeg))
        }
        return result
    }

    /** Samples a meridian (constant azimuth) from the nadir, or the horizon when [onlyUpper], up to the zenith. */
    fun sampleMeridian(
        azimuthDeg: Float,
        headingDeg: Float,
        tiltDeg: Float = DEFAULT_TILT_DEGREES,
        steps: Int = 36,
        onlyUpper: Boolean = false,
    ): List<Projected> {
        val from = if (onlyUpper) 0f else -90f
        val to = 90f
        val result = ArrayList<Projected>(steps + 1)
        for (i in 0..steps) {
            // Default 36 steps gives 5° spacing over 180°, or 2.5° when onlyUpper.
            val el = from + (to - from) * i / steps
            result.add(project(azimuthDeg, el, headingDeg, tiltDeg))
        }
        return result
    }
}
