/*
 * Defines four widget text-size presets, each bundling sp sizes for the altitude, trend and
 * secondary text, plus a German label for display.
 */
package com.welbeno.altitudetracker.data

enum class WidgetFontSize(
    val altitudeSp: Int,
    val trendSp: Int,
    val secondarySp: Int
) {
    SMALL(altitudeSp = 18, trendSp = 14, secondarySp = 9),
    MEDIUM(altitudeSp = 22, trendSp = 18, secondarySp = 12),
    LARGE(altitudeSp = 28, trendSp = 22, secondarySp = 14),
    XLARGE(altitudeSp = 34, trendSp = 26, secondarySp = 16);

    val displayName: String
        get() = when (this) {
            SMALL -> "Klein"
            MEDIUM -> "Mittel"
            LARGE -> "Groß"
            XLARGE -> "Sehr groß"
        }
}
