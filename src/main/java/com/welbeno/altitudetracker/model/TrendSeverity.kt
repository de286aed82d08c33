package com.welbeno.altitudetracker.model

/**
 * Stärke der Trendanzeige.
 * Bezogen auf die 3-Stunden-Druckveränderung.
 */
enum class TrendSeverity {
    /**
     * NONE makes PressureTrend show collecting text, whatever the direction.
     */
    NONE,      // keine Datenbasis
    SLIGHT,    // ±0-1 hPa
    MODERATE,  // ±1-3 hPa
    STRONG     // >3 hPa
}
