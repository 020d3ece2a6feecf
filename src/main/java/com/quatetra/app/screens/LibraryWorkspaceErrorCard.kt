/*
 * Composable that shows a library error as an empty-state card with a book icon, a fixed title and
 * the UI state's error message as its subtitle.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.library.LibraryUiState
import com.quatetra.app.ui.components.EmptyStateCard

@Composable
internal fun LibraryWorkspaceErrorCard(uiState: LibraryUiState) {
    // The subtitle is uiState.errorMessage exactly as the state holds it.
    EmptyStateCard(
        title = stringResource(R.string.library_error_title),
        subtitle = uiState.errorMessage,
        icon = Icons.Filled.Book,
    )
}
