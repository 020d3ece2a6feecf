/*
 * Reducer that closes the score viewer and returns to the screen it was opened from.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination

internal object CloseScoreViewerUpdate : Function1<AppUiState, AppUiState> {
    override fun invoke(current: AppUiState): AppUiState {
        // Returns to the screen shown before the viewer, else Home. Score id and its choir id are
        // always cleared together.
        val nextDestination = current.previousDestinationBeforeViewer
            ?.takeUnless {
                // Example: a saved Modules destination gives Home, and a saved Home stays Home.
                it == AppDestination.ScoreViewer ||
                    it == AppDestination.EventQr ||
                    it == AppDestination.Modules
            }
            ?: AppDestination.Home
        // previousDestinationBeforeViewer is left as it was.
        return current.copy(
            selectedDestination = nextDestination,
            openedScoreId = null,
            openedScoreChoirId = null,
        )
    }
}
