/*
 * Opens the viewer in DAW mode for the captured item's id, and does nothing when that id is null.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class AudioScreenOpenViewer(
    private val item: RepertoireItem,
    private val onOpenViewer: (Int, ScoreViewerMode) -> Unit
) : () -> Unit {
    override fun invoke() {
        item.id?.let {
            onOpenViewer(
                it,
                ScoreViewerMode.DAW
            )
        }
    }
}
