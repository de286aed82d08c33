/*
 * Turns a Markdown-like string into Compose text in two passes. First the lines are grouped into
 * tagged blocks for heading levels, bullets and paragraphs. Then each block is rendered with its
 * own style and spacing. Inline markup such as emphasis or links is passed through as plain text.
 */
package com.welbeno.altitudetracker.ui.legal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Renders a small Markdown subset: # and ## headings, "- " / "* " bullet lines and paragraphs. */
@Composable
fun MarkdownText(source: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // Blank lines separate paragraphs; lines inside one paragraph are joined with a space.
        val paragraph = StringBuilder()
        // Block kinds: '1' and '2' are headings, 'b' is a bullet, 'p' is a paragraph.
        val blocks = mutableListOf<Pair<Char, String>>()
        // Closes the pending paragraph; it is called before each heading and bullet, so paragraph
        // text keeps its place in the order.
        fun flush() {
            if (paragraph.isNotEmpty()) blocks += 'p' to paragraph.toString()
            paragraph.clear()
        }
        // Lines are trimmed first, so indented markers still count, while a bare "#" or "-"
        // without a following space is paragraph text. For example, "Intro\nmore\n\n- a" gives the
        // paragraph "Intro more" and the bullet "a".
        source.lines().map { it.trim() }.forEach { line ->
            when {
                line.startsWith("## ") -> { flush(); blocks += '2' to line.removePrefix("## ") }
                line.startsWith("# ") -> { flush(); blocks += '1' to line.removePrefix("# ") }
                line.startsWith("- ") || line.startsWith("* ") -> { flush(); blocks += 'b' to line.drop(2) }
                line.isEmpty() -> flush()
                else -> paragraph.append(if (paragraph.isEmpty()) line else " $line")
            }
        }
        // The final flush keeps a trailing paragraph that has no blank line after it.
        flush()
        blocks.forEach { (kind, text) ->
            when (kind) {
                '1' -> Text(text, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
                '2' -> Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                'b' -> Row(Modifier.padding(start = 8.dp, bottom = 2.dp)) {
                    Text("•  ", style = MaterialTheme.typography.bodyMedium)
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                }
                else -> Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp))
            }
        }
    }
}
