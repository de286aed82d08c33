/*
 * Builds the settings dialog from the current values passed in: three radio rows for the theme and
 * three switch rows for compass debug, indoor mode and storm alert. No state is kept here. Each
 * tap calls the matching callback, and a new value only appears after the caller recomposes the
 * dialog with it. Both dismissing and the done button call onDismiss.
 */
package com.welbeno.altitudetracker.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welbeno.altitudetracker.data.ThemeMode

/** Settings behind the gear; every change is handed to its callback at once. */
@Composable
fun SettingsDialog(
    selectedTheme: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    showCompassDebug: Boolean,
    onShowCompassDebugChange: (Boolean) -> Unit,
    indoorMode: Boolean,
    onIndoorModeChange: (Boolean) -> Unit,
    stormAlertEnabled: Boolean,
    onStormAlertEnabledChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Einstellungen") },
        text = {
            Column {
                Text("Design", style = MaterialTheme.typography.titleSmall)
                // Each whole row is the selectable target; choosing the mode that is already
                // selected still calls onThemeChange.
                listOf(
                    ThemeMode.SYSTEM to "System",
                    ThemeMode.LIGHT to "Hell",
                    ThemeMode.DARK to "Dunkel",
                ).forEach { (mode, label) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = mode == selectedTheme,
                            onClick = { onThemeChange(mode) },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null keeps the radio button from handling clicks itself, so
                        // the row's selectable takes them as one item.
                        RadioButton(selected = mode == selectedTheme, onClick = null)
                        Text(label)
                    }
                }
                SwitchRow("Kompass-Debug-Info", showCompassDebug, onShowCompassDebugChange)
                SwitchRow("Indoor-Modus (relativer Kurs)", indoorMode, onIndoorModeChange)
                SwitchRow("Sturmwarnung", stormAlertEnabled, onStormAlertEnabledChange)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fertig") } },
    )
}

/**
 * The whole row toggles; the switch has no handler of its own, so the row's toggleable passes the
 * inverted value to onCheckedChange.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the free width, which pushes the switch to the end.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
