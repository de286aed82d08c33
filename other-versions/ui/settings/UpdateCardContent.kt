/*
 * Renders the body of the update card when an update is available. It shows a version heading, an
 * optional size line and an optional changelog, and below them either a download button or a
 * progress hint. The caller owns the shared downloadStarted flag. The click handler sets that flag
 * and starts AppUpdater's download-and-install, which switches the card from the button to the
 * spinner.
 */
package com.welbeno.altitudetracker.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welbeno.altitudetracker.update.AppUpdater

@Composable
internal fun ColumnScope.UpdateCardContent(
    state: UpdateState,
    context: Context,
    downloadStarted: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // This cast is unchecked, so passing any other UpdateState throws a ClassCastException;
        // callers must only show this content for Available.
        val available = state as UpdateState.Available
        Text(
            text = "Version ${available.info.versionName} verfügbar",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary
        )
        // A blank size string is skipped entirely, so no empty label takes up space.
        if (available.info.size.isNotBlank()) {
            Text(
                text = available.info.size,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The spacer sits inside this branch, so a blank changelog leaves no extra gap.
        if (available.info.changelog.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = available.info.changelog,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        Spacer(Modifier.height(8.dp))

        // ── Nach Download-Start: Fortschritts-Hinweis statt Button ─
        if (downloadStarted.value) {
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No progress value is given, so the indicator spins without showing how far the
                // download has got.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text  = "Download läuft, bitte warten…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        } else {
            TextButton(
                onClick = remember(context, state) {
                    {
                        // The flag is set before the download starts, and nothing here resets it.
                        downloadStarted.value = true
                        AppUpdater(context).downloadAndInstall(
                            available.info.apkUrl,
                            available.info.versionName
                        )
                    }
                },
                content = { Text("Herunterladen & installieren") }
            )
        }
    }
}
