/*
 * Holds a fixed set of moon distance arguments as a function of a Composer and an Int, so the
 * content can be called again later with the same values.
 */
package com.welbeno.altitudetracker.ui.moondetail

import androidx.compose.runtime.Composer
import com.welbeno.altitudetracker.astro.MoonCalculator

/**
 * Passes the nine constructor values in declaration order, ahead of the composer and changed
 * arguments, which are forwarded as received, nulls included.
 */
internal class MoonDetailScreenLambda3(val angle: Double, val startEvent: MoonCalculator.DistanceEvent, val endEvent: MoonCalculator.DistanceEvent, val upperOnly: Boolean, val startTime: Long, val endTime: Long, val firstTime: Long, val secondTime: Long, val index: Int) : Function2<Composer?, Int?, Unit> {
    // Re-runs the captured composable content with the stored arguments.
    override fun invoke(composer: Composer?, changed: Int?): Unit =
        moonDistanceContentLambda(angle, startEvent, endEvent, upperOnly, startTime, endTime, firstTime, secondTime, index, composer, changed)
}
