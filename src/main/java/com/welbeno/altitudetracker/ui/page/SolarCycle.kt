package com.welbeno.altitudetracker.ui.page

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Solar cycle structure: start minimum, maximum and end minimum.
 */
internal data class SolarCycle(
    val number: Int,
    val min1: LocalDate,        // previous minimum (cycle start)
    val max:  LocalDate,        // maximum
    val min2: LocalDate         // next minimum (cycle end)
) {
    /** Cycle progress as 0..1 from min1 to min2. */
    fun phaseFraction(today: LocalDate): Float {
        val total = ChronoUnit.DAYS.between(min1, min2).toFloat()
        val done  = ChronoUnit.DAYS.between(min1, today).toFloat()
        // A date before min1 gives a negative count and clamps to 0; after min2 it clamps to 1.
        // Example: 1000 of 4000 days gives 0.25.
        return (done / total).coerceIn(0f, 1f)
    }

    /** Phase label keyed off [phaseFraction]: ascending, max, descending, min. */
    fun phaseLabel(phaseFraction: Float): String {
        // Where the maximum falls within the cycle. Example: maxFrac 0.4 gives thresholds 0.2,
        // 0.38, 0.46, 0.7 and 0.94.
        val maxFrac = (ChronoUnit.DAYS.between(min1, max).toFloat() / ChronoUnit.DAYS.between(min1, min2).toFloat())
        // Thresholds rise, so the first matching branch wins.
        return when {
            phaseFraction < maxFrac * 0.5f                -> "Aufsteigende Phase — Aktivität wächst."
            phaseFraction < maxFrac * 0.95f              -> "Kurz vor dem Maximum — hohe Aktivität, Aurora wahrscheinlich."
            phaseFraction < maxFrac * 1.15f              -> "Maximum-Phase — viele Sonnenflecken, Sonnenstürme möglich."
            phaseFraction < maxFrac + (1f - maxFrac) * 0.5f -> "Nach dem Maximum, absteigend — Aktivität bleibt hoch, nimmt langsam ab."
            phaseFraction < maxFrac + (1f - maxFrac) * 0.9f -> "Späte absteigende Phase — Aktivität niedrig, Ruhe vor dem nächsten Minimum."
            else -> "Kurz vor dem nächsten Minimum — Sonne sehr ruhig."
        }
    }
}
