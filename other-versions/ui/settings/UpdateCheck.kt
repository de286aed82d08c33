/*
 * Runs one update check and maps each of the checker's three results onto the matching
 * UpdateState. It then scrolls to the bottom so the outcome is visible, and it must run inside a
 * coroutine.
 */
package com.welbeno.altitudetracker.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import com.welbeno.altitudetracker.update.UpdateChecker

private suspend fun runUpdateCheck(
    updateChecker: UpdateChecker,
    scrollState: androidx.compose.foundation.ScrollState,
    updateState: MutableState<UpdateState>
) {
    when (val result = updateChecker.check()) {
        is UpdateChecker.Result.Available -> {
            updateState.value = UpdateState.Available(result.info)
        }
        is UpdateChecker.Result.UpToDate   -> {
            updateState.value = UpdateState.UpToDate
        }
        is UpdateChecker.Result.Error -> {
            updateState.value = UpdateState.Error(result.message)
        }
    }
    // Nach dem Ergebnis ans Ende scrollen
    scrollState.animateScrollTo(scrollState.maxValue)
}
