/*
 * Defines five widget transparency levels, each mapping to an alpha from 1.0 (opaque) down to 0.0
 * (invisible), with German labels showing the percentage.
 */
package com.welbeno.altitudetracker.data

enum class WidgetOpacity(val alpha: Float) {
    FULL(1.0f),
    HIGH(0.75f),
    MEDIUM(0.5f),
    LOW(0.25f),
    NONE(0.0f);

    val displayName: String
        get() = when (this) {
            FULL -> "Voll (100%)"
            HIGH -> "Hoch (75%)"
            MEDIUM -> "Mittel (50%)"
            LOW -> "Niedrig (25%)"
            NONE -> "Transparent (0%)"
        }
}
