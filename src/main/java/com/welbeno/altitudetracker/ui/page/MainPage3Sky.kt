/*
 * Lays out the Sky page as one vertically scrolling column: a moon-phase-driven animation, the
 * solar cycle block, sun info and moon detail, separated by 8 dp spacers. The nullable sun and
 * moon results are forwarded as given to the children that show them.
 */
package com.welbeno.altitudetracker.ui.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbeno.altitudetracker.astro.MoonCalculator
import com.welbeno.altitudetracker.astro.SunCalculator
import com.welbeno.altitudetracker.ui.moondetail.MoonDetailScreen

/**
 * Page 3 — "Sky". Scrollable column stacking, top to bottom:
 *
 * - [PlanetAnimationPlaceholder], driven by the moon phase (0.5 without data).
 * - [SolarCycleBlock].
 * - [SunInfoPlaceholder].
 * - [MoonDetailScreen].
 */
@Composable
fun MainPage3Sky(sunResult: SunCalculator.SunResult?, moonResult: MoonCalculator.MoonResult?) {
    // The scroll position is remembered across recompositions, so fresh sun or moon results do not
    // reset the page to the top.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Without moon data the phase falls back to 0.5, the middle of the 0..1 range, so the
        // animation still has a value to draw.
        PlanetAnimationPlaceholder(moonPhase01 = moonResult?.phase ?: 0.5)
        Spacer(Modifier.height(8.dp))
        SolarCycleBlock()
        Spacer(Modifier.height(8.dp))
        SunInfoPlaceholder(sunResult = sunResult)
        Spacer(Modifier.height(8.dp))
        MoonDetailScreen(moonResult = moonResult)
    }
}
