/*
 * PressureTrend holds one snapshot of the barometer trend: a direction, a severity, optional
 * 1-hour and 3-hour pressure deltas and the current reading in hPa. The class only reads these
 * values. It does not compute them. Its properties turn them into German UI texts and recompute
 * them on every access. Severity NONE takes priority over direction in every text branch. Wherever
 * a delta is shown, the 3-hour delta is used before the 1-hour one.
 */
package com.welbeno.altitudetracker.model

import java.util.Locale

/**
 * Bewertung einer Drucktendenz.
 */
data class PressureTrend(
    val direction: TrendDirection = TrendDirection.STABLE,
    val severity: TrendSeverity = TrendSeverity.NONE,
    val delta1h: Float? = null,
    val delta3h: Float? = null,
    val currentHpa: Float = 0f
) {

    /** Pfeil für die UI */
    val arrow: String
        get() = when (direction) {
            // The when covers every TrendDirection constant without an else, so adding a constant
            // to the enum makes this stop compiling until it is handled.
            TrendDirection.RISING  -> "↑"
            TrendDirection.STABLE  -> "→"
            TrendDirection.FALLING -> "↓"
        }

    /** Kurztext für die UI */
    val shortDescription: String
        get() = when {
            // Branch order matters here. NONE is checked first, so it wins over any direction. Any
            // RISING or FALLING severity that is not STRONG or MODERATE reaches the "Leichter"
            // branches. A STABLE direction with a severity other than NONE falls through to the
            // else branch.
            severity == TrendSeverity.NONE -> "Sammle Daten…"
            direction == TrendDirection.RISING && severity == TrendSeverity.STRONG ->
                "Starker Druckanstieg"
            direction == TrendDirection.RISING && severity == TrendSeverity.MODERATE ->
                "Druck steigt"
            direction == TrendDirection.RISING ->
                "Leichter Druckanstieg"
            direction == TrendDirection.FALLING && severity == TrendSeverity.STRONG ->
                "Starker Druckfall"
            direction == TrendDirection.FALLING && severity == TrendSeverity.MODERATE ->
                "Druck fällt"
            direction == TrendDirection.FALLING ->
                "Leichter Druckfall"
            else -> "Stabil"
        }

    /** Delta-Anzeige */
    val deltaDisplay: String
        get() {
            // The unit label is chosen by the same null check as the value, so the two always
            // match. For example, delta3h = null, delta1h = -0.8 and FALLING give "↓ -0.8 hPa/1h".
            // The arrow comes from direction, not from the sign of the delta.
            val d = delta3h ?: delta1h
            val hours = if (delta3h != null) "3h" else "1h"
            return if (d != null) "$arrow ${formatDelta(d)}/$hours" else "$arrow --"
        }

    private fun formatDelta(delta: Float): String {
        // Only non-negative values get an explicit "+", so 0.0 shows as "+0.0 hPa". Negative
        // values carry the minus sign from the formatter. Locale.US forces a dot as the decimal
        // separator on any device locale, so 1.26 becomes "+1.3 hPa".
        val sign = if (delta >= 0) "+" else ""
        return "$sign${String.format(Locale.US, "%.1f", delta)} hPa"
    }

    private fun formatDelta3hOrFallback(): String {
        // The elvis chain returns "?" early when both deltas are null. deltaDisplay shows "--" in
        // the same case.
        val d = delta3h ?: delta1h ?: return "?"
        val hours = if (delta3h != null) "3h" else "1h"
        return "${formatDelta(d)}/$hours"
    }

    /**
     * Konkrete Aussage basierend auf aktuellem Trend.
     */
    val explanation: String
        get() = when {
            // This follows the same branch order as shortDescription, so the long text and the
            // short label describe the same case.
            severity == TrendSeverity.NONE ->
                "Der Barometer sammelt noch Daten. Nach ca. 30 Minuten werden erste " +
                "Tendenzen sichtbar (1h-Delta), nach 90 Minuten der stabilere 3h-Trend, " +
                "nach 3 Stunden ist die volle Genauigkeit erreicht."

            direction == TrendDirection.RISING && severity == TrendSeverity.STRONG ->
                "Der Luftdruck steigt stark (${formatDelta3hOrFallback()}). " +
                "Ein Hochdruckgebiet nähert sich schnell. In den nächsten Stunden klart es auf — " +
                "kurzfristig kann es aber noch böig sein."

            direction == TrendDirection.RISING && severity == TrendSeverity.MODERATE ->
                "Der Druck steigt deutlich (${formatDelta3hOrFallback()}). " +
                "Das Wetter stabilisiert sich. In den nächsten 6–12 Stunden wird es tendenziell besser."

            direction == TrendDirection.RISING ->
                "Leichter Druckanstieg (${formatDelta3hOrFallback()}). " +
                "Keine dramatische Änderung, aber die Tendenz zeigt in Richtung stabiles Wetter."

            direction == TrendDirection.FALLING && severity == TrendSeverity.STRONG ->
                "Der Luftdruck fällt stark (${formatDelta3hOrFallback()}). " +
                "Das deutet auf ein schnell herannahendes Tiefdruckgebiet hin. " +
                "Sturm oder Gewitter sind in den nächsten Stunden wahrscheinlich.\n\n" +
                "Am Berg: Grat verlassen, Schutz suchen."

            direction == TrendDirection.FALLING && severity == TrendSeverity.MODERATE ->
                "Der Druck fällt deutlich (${formatDelta3hOrFallback()}). " +
                "Ein Tiefdruckgebiet nähert sich — in 6–12 Stunden ist mit Verschlechterung " +
                "zu rechnen (Regen, Wind).\n\n" +
                "Für Tageswanderungen: besser nachmittags zurück sein."

            direction == TrendDirection.FALLING ->
                "Leichter Druckfall (${formatDelta3hOrFallback()}). " +
                "Noch kein Grund zur Sorge, aber die Tendenz zeigt in Richtung unbeständig."

            else ->
                "Der Luftdruck ist stabil. Das aktuelle Wetter hält voraussichtlich in den " +
                "nächsten Stunden an — keine große Änderung in Sicht."
        }

    /**
     * generalExplanation does not depend on any instance. It is built once when the companion is
     * initialised and is shared by all PressureTrend objects.
     */
    companion object {
        /** Allgemeiner Erklärungstext zum Drucktrend. */
        val generalExplanation: String = buildString {
            append("Was bedeutet der Drucktrend?")
            append("\n\n")
            append("Der Luftdruck ändert sich ständig. Die Richtung der Änderung ist ")
            append("der beste einfache Wetter-Indikator — komplett ohne Internet.")
            append("\n\n")
            append("↑ Druck steigt → Wetter wird besser / stabiler")
            append("\n")
            append("→ Druck stabil → Keine Änderung in Sicht")
            append("\n")
            append("↓ Druck fällt → Wetter verschlechtert sich")
            append("\n\n")
            // These hPa ranges are explanatory text only. Nothing in this class compares a delta
            // against them.
            append("Richtwerte (über 3 Stunden):")
            append("\n")
            append("• ±0–1 hPa: Leichte Tendenz")
            append("\n")
            append("• ±1–3 hPa: Deutliche Änderung")
            append("\n")
            append("• über ±3 hPa: Schnelle Änderung — Vorsicht am Berg!")
            append("\n\n")
            append("Wichtig: Der Barometer zeigt Tendenzen, keine exakten Vorhersagen. ")
            append("Lokale Gewitter können zu schnell entstehen für den 3h-Trend. ")
            append("Temperatur oder Regenmenge lassen sich daraus nicht ableiten.")
            append("\n")
        }
    }
}
