/*
 * Click handler that opens the score viewer. It picks LIVE_SCORE mode for items whose
 * isLiveScoreKind returns true and PARTITURA for every other item.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class LibraryRowViewerAction(
    private val item: RepertoireItem,
    private val onOpenViewer: (Int, ScoreViewerMode) -> Unit,
    private val scoreId: Int,
) : () -> Unit {
    override fun invoke() {
        onOpenViewer(scoreId, if (item.isLiveScoreKind()) {
            ScoreViewerMode.LIVE_SCORE
        } else {
            ScoreViewerMode.PARTITURA
        })
    }
}
