/*
 * Wraps the repertoire filter bar as a lazy-list item. It passes the UI state and the
 * filter-selection and sort-toggle callbacks through unchanged, so the list owner still handles
 * both events.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.network.RepertoireFilter
import com.quatetra.app.network.RepertoireUiState

internal class RepertorioFilterBarItem(private val uiState: RepertoireUiState, private val onFilterSelected: (RepertoireFilter) -> Unit, private val onSortToggle: () -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        RepertorioFilterBar(
            uiState = uiState,
            onFilterSelected = onFilterSelected,
            onSortToggle = onSortToggle,
        )
    }
}
