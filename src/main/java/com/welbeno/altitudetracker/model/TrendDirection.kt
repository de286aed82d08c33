package com.welbeno.altitudetracker.model

/**
 * Richtung der Drucktendenz.
 */
enum class TrendDirection {
    /**
     * Each constant maps to exactly one arrow in PressureTrend.arrow.
     */
    RISING,
    STABLE,
    FALLING
}
