/*
 * Wraps app content in a Material 3 theme. AltitudeTrackerTheme turns the chosen ThemeMode into a
 * dark-or-light flag, uses it to pick one of the two fixed color schemes, and always supplies the
 * same typography.
 */
package com.welbeno.altitudetracker.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.welbeno.altitudetracker.data.ThemeMode

private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    secondary = Color(0xFF00796B),
    background = Color(0xFFF7F9FC),
    surface = Color(0xFFF7F9FC),
    onBackground = Color(0xFF1A1C1E),
    onSurface = Color(0xFF1A1C1E),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D2A4A),
    secondary = Color(0xFF80CBC4),
    background = Color(0xFF0F1419),
    surface = Color(0xFF0F1419),
    onBackground = Color(0xFFE2E2E6),
    onSurface = Color(0xFFE2E2E6),
)

/**
 * Starts from Material's default Typography and changes only the font family of the six display
 * and headline styles to Fraunces; their sizes and weights, and every title, body and label style,
 * keep their defaults.
 */
private val AppTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Fraunces),
        displayMedium = displayMedium.copy(fontFamily = Fraunces),
        displaySmall = displaySmall.copy(fontFamily = Fraunces),
        headlineLarge = headlineLarge.copy(fontFamily = Fraunces),
        headlineMedium = headlineMedium.copy(fontFamily = Fraunces),
        headlineSmall = headlineSmall.copy(fontFamily = Fraunces),
    )
}

/** The app's Material 3 theme; [ThemeMode.SYSTEM] follows the system's night mode. */
@Composable
fun AltitudeTrackerTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    // Only SYSTEM depends on the device; LIGHT and DARK ignore the system setting entirely.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
