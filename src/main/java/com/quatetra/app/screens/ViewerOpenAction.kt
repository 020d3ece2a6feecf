/*
 * Click handler that opens the viewer for an item in live-score mode or in score mode.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class ViewerOpenAction(
    private val item: RepertoireItem,
    private val onOpenViewer: Function2<Int, ScoreViewerMode, Unit>,
) : () -> Unit {
    override fun invoke() {
        // Items without an id do nothing when clicked.
        item.id?.let { id ->
            val mode = if (item.isLiveScoreKind()) ScoreViewerMode.LIVE_SCORE else ScoreViewerMode.PARTITURA
            onOpenViewer(id, mode)
        }
    }
}
