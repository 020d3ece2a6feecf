/*
 * Opens the score viewer for one score in a given mode and logs the request. The current
 * destination is saved in previousDestinationBeforeViewer before it is replaced by ScoreViewer.
 */
package com.quatetra.app.state

import android.util.Log

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.screens.ScoreViewerMode

internal class OpenScoreViewerUpdate(
    private val scoreId: Int,
    private val mode: ScoreViewerMode,
) : (AppUiState) -> AppUiState {

    override fun invoke(current: AppUiState): AppUiState {
        // An active choir id of 0 or below counts as no choir, so openedScoreChoirId becomes null.
        val choirId = current.activeChoirId.takeIf { it > 0 }
        Log.d("DIAG_NAV", "openScoreViewer scoreId=$scoreId choirId=$choirId mode=$mode")
        return current.copy(
            openedScoreId = scoreId,
            openedScoreChoirId = choirId,
            openedScoreMode = mode,
            previousDestinationBeforeViewer = current.selectedDestination,
            selectedDestination = AppDestination.ScoreViewer,
        )
    }
}
