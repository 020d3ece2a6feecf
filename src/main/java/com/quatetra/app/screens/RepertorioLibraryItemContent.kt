/*
 * Supplies the per-index content of a lazy list of repertoire items, drawing each one as a library
 * row that is always shown under the TODAS section.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.RepertoireUiState

// Renders the library row for the item at the given index of the lazy list.
internal class RepertorioLibraryItemContent(
    private val items: List<RepertoireItem>,
    private val uiState: RepertoireUiState,
    private val onFavoriteToggle: (Int) -> Unit,
    private val onOpenViewer: (Int, ScoreViewerMode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this lookup throws.
        val item = items[index]
        // The row shows its favorite as busy only while the item's assignmentId is in
        // favoriteMutationIds.
        RepertorioLibraryRow(
            item = item,
            section = RepertorioSection.TODAS,
            canToggleFavorite = uiState.canToggleFavorite,
            isFavoriteUpdating = uiState.favoriteMutationIds.contains(item.assignmentId()),
            onFavoriteToggle = onFavoriteToggle,
            onOpenViewer = onOpenViewer,
        )
    }
}
