/*
 * Click handler that always opens this score's viewer in DAW mode, without checking the item's
 * kind.
 */
package com.quatetra.app.screens

internal class LibraryRowDawViewerAction(
    private val onOpenViewer: (Int, ScoreViewerMode) -> Unit,
    private val scoreId: Int,
) : () -> Unit {
    override fun invoke() {
        onOpenViewer(scoreId, ScoreViewerMode.DAW)
    }
}
