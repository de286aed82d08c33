/*
 * Builds the body of the pressure trend card's expandable section: a text for the current trend, a
 * clickable header row, and a general explanation that slides open below it. The function is not
 * composable itself. It returns a lambda on AnimatedVisibilityScope, which the caller hands to its
 * own AnimatedVisibility. The open state lives in the caller's MutableState. This code reads it
 * for the arrow and the inner visibility, and only the row's click writes it.
 */
package com.welbeno.altitudetracker.ui.altitude

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.model.PressureTrend

// Content shown inside the pressure trend card's AnimatedVisibility: the trend explanation
// plus a toggle that expands the general explanation.
internal fun PressureTrendCardContent(
    trend: PressureTrend,
    showGeneralInfo: MutableState<Boolean>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = trend.explanation,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Flipping the shared state redraws both the arrow glyph and the inner
                    // AnimatedVisibility, because both read showGeneralInfo.value.
                    showGeneralInfo.value =
                        !showGeneralInfo.value
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) gives the label the row's free width, which pushes the arrow to the right
            // edge.
            Text(
                text = "Allgemein: Drucktrend lesen",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = if (showGeneralInfo.value) "\u25B2" else "\u25BC",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Nested inside the caller's AnimatedVisibility, this section grows and shrinks vertically
        // on its own toggle.
        AnimatedVisibility(
            visible = showGeneralInfo.value,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            // The text is the same for every trend because it comes from PressureTrend rather than
            // from trend.
            Text(
                text = PressureTrend.generalExplanation,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
