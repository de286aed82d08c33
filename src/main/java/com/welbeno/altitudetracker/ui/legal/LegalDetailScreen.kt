/*
 * Shows one bundled legal Markdown document in a scrollable, padded column, followed by a small
 * note that the text ships with the app. The text is read once per document through remember, so
 * switching doc reloads it while recompositions reuse the cached string. loadAsset reads from the
 * legal asset folder as UTF-8 and turns an IOException into a Markdown error message naming the
 * file, so the screen always has text to render.
 */
package com.welbeno.altitudetracker.ui.legal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.IOException

/**
 * Renders one legal document (Markdown) by reading it from the
 * `legal/<doc.assetFileName>` asset.
 *
 * The content is loaded once via [remember] (per doc) so
 * the file is not re-read on every recomposition.
 */
@Composable
fun LegalDetailScreen(
    doc: LegalDoc,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on doc only, so the context from the first composition for that doc is the one used;
    // the read runs synchronously during composition.
    val content = remember(doc) { loadAsset(context, doc.assetFileName) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MarkdownText(source = content)

        // The spacers set the note apart from the document and leave room below it at the end of
        // the scroll.
        Spacer(modifier = Modifier.height(32.dp))
        Text(
            text = "Dieses Dokument wurde mit der App installiert. " +
                "Offline verfügbar, keine Netzwerk-Anfrage.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(24.dp))
    }
}

private fun loadAsset(context: Context, fileName: String): String =
    try {
        // use closes the reader even if readText fails; a missing file surfaces as the IOException
        // caught below.
        context.assets.open("legal/$fileName")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    } catch (e: IOException) {
        "# Fehler beim Laden\n\nDie Datei `$fileName` konnte nicht geladen werden (${e.message}). " +
            "Bitte die App neu installieren oder über support@app.example Bescheid geben."
    }
