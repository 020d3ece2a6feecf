package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.screens.RepertorioSection

internal object OpenScoresUpdate : (AppUiState) -> AppUiState {
    /**
     * Pushes Repertorio onto the back stack and opens the scores list with no score selected.
     */
    override fun invoke(current: AppUiState) =
        current.copy(
            selectedDestination = AppDestination.Repertorio,
            navigationBackStack = current.pushDestination(AppDestination.Repertorio),
            openedScoreId = null,
            repertorioSection = RepertorioSection.PARTITURAS,
        )
}
