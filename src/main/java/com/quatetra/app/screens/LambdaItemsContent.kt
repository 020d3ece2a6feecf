package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.library.LibraryUiState
import com.quatetra.app.network.RepertoireItem

/**
 * Draws the row at a lazy-list index. The index must lie within items, and items should be the
 * list the key lookup reads, or keys and rows disagree.
 */
private class LambdaItemsContent(
    private val items: List<RepertoireItem>,
    private val uiState: LibraryUiState,
    private val onFavoriteToggle: (RepertoireItem) -> Unit,
    private val onOpenViewer: (RepertoireItem, List<RepertoireItem>) -> Unit,
    private val onOpenAssignSheet: (RepertoireItem, List<RepertoireItem>) -> Unit,
    private val onOpenShareSheet: (RepertoireItem, List<RepertoireItem>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        LibraryRow(
            item = item,
            canToggleFavorite = uiState.canToggleFavorite,
            canManageAssignments = uiState.canManageAssignments,
            favoriteMutationPending = uiState.favoriteMutationIds.contains(item.assignmentId()),
            onFavoriteToggle = onFavoriteToggle,
            onOpenViewer = onOpenViewer,
            onOpenAssignSheet = onOpenAssignSheet,
            onOpenShareSheet = onOpenShareSheet,
        )
    }
}
