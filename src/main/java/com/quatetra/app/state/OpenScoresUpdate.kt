package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.screens.RepertorioSection

internal object OpenScoresUpdate : (AppUiState) -> AppUiState {
    /**
     * Pushes Repertorio onto the back stack and opens the scores list with no score or detail
     * selected.
     */
    override fun invoke(current: AppUiState) =
        current.copy(
            selectedDestination = AppDestination.Repertorio,
            navBackStack = pushDestination(current, AppDestination.Repertorio),
            selectedScoreId = null,
            scoreDetailOpen = false,
            repertorioSection = RepertorioSection.PARTITURAS,
        )
}
