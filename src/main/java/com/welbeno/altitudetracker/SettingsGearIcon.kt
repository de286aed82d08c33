package com.welbeno.altitudetracker

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composables una sola vez para reutilizar las mismas instancias entre recomposiciones
internal val settingsGearIcon: @Composable () -> Unit = {
    Text(
        text="⚙",
        style=MaterialTheme.typography.titleLarge,
        color=MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
