/*
 * Wraps the repertoire search field as a lazy-list item. It shows the query from the UI state and
 * passes each edit to the given callback.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.network.RepertoireUiState

internal class RepertorioSearchItem(private val uiState: RepertoireUiState, private val onSearchQueryChange: (String) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        RepertorioSearchField(
            query = uiState.query,
            onQueryChange = onSearchQueryChange,
        )
    }
}
