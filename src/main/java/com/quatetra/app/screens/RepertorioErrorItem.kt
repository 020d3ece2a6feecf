/*
 * Renders the repertoire load-failure card as a lazy-list item, with a fixed localized title and a
 * book icon.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.RepertoireUiState
import com.quatetra.app.ui.components.EmptyStateCard

internal class RepertorioErrorItem(private val uiState: RepertoireUiState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // The subtitle is the error message taken directly from the UI state, so whatever text was
        // stored there is what the user sees.
        EmptyStateCard(
            title = stringResource(R.string.repertoire_error_title),
            subtitle = uiState.errorMessage,
            icon = Icons.Filled.Book,
        )
    }
}
