/*
 * Renders a lazy-list item as an empty-state card with a fixed title, a book icon and the stored
 * error message.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.runtime.Composable

import com.quatetra.app.ui.components.EmptyStateCard

internal class ErrorCardItem(private val errorMessage: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Only the message changes between instances; the scope is not read.
        EmptyStateCard(
            title = "No pudimos cargar el material",
            message = errorMessage,
            icon = Icons.Filled.Book,
        )
    }
}
