/*
 * Renders the card shown when the repertoire list has no entries, as a lazy-list item. The title,
 * subtitle and icon depend on the current filter held in the captured UI state.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.RepertoireFilter
import com.quatetra.app.network.RepertoireUiState
import com.quatetra.app.ui.components.EmptyStateCard

internal class RepertorioEmptyItem(private val uiState: RepertoireUiState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // Only the Favorites filter switches to the star icon and the favorites strings. Every
        // other filter value falls back to the book icon and the general empty texts.
        val isFavorites = uiState.filter == RepertoireFilter.Favorites
        EmptyStateCard(
            title = stringResource(
                if (isFavorites) R.string.repertoire_empty_favorites_title else R.string.repertoire_empty_all_title,
            ),
            subtitle = stringResource(
                if (isFavorites) R.string.repertoire_empty_favorites_subtitle else R.string.repertoire_empty_all_subtitle,
            ),
            icon = if (isFavorites) Icons.Filled.Star else Icons.Filled.Book,
        )
    }
}
