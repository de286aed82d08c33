/*
 * Shows the location rationale and a button that asks for fine and coarse location together
 * through the multiple-permissions contract. If either permission is granted, the result callback
 * calls onPermissionGranted. Otherwise it sets the denied flag, which adds an error line and
 * relabels the button. The flag is saveable, so it survives recreation.
 */
package com.welbeno.altitudetracker.ui.permission

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Explains why the location is needed and asks for it; either fine or coarse counts. */
@Composable
fun PermissionScreen(
    onPermissionGranted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the denial message across rotation and activity recreation.
    var denied by rememberSaveable { mutableStateOf(false) }
    // Any granted value counts, so coarse location alone is enough to proceed. An empty result
    // map, as from a cancelled request, counts as denied.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.any { it }) onPermissionGranted() else denied = true
    }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Standort benötigt",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Die App nutzt deinen Standort für die GPS-Höhe, die Kalibrierung des Barometers, " +
                "die Sonnen- und Mondzeiten und den Höhenvergleich mit deinem Land.",
            textAlign = TextAlign.Center,
        )
        // The error text appears only after a denial recorded in this screen's saved state.
        if (denied) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Ohne Standortberechtigung kann die App nicht starten.",
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Both permissions go into one request; the user may grant only the approximate one, which
        // still passes the check above.
        Button(onClick = {
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        }) {
            // The label changes once a denial has been recorded.
            Text(if (denied) "Erneut fragen" else "Standort erlauben")
        }
    }
}
