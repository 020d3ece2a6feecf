/*
 * Renders a lazy-list item holding a fixed-title empty-state card, with the stored error message
 * as its body.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.runtime.Composable

import com.quatetra.app.ui.components.EmptyStateCard

internal class AudioScreenErrorItem(
    private val errorMessage: String?
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // errorMessage may be null and is passed on unchanged; the scope parameter is never used.
        EmptyStateCard(
            title = "No pudimos cargar la mezcla",
            body = errorMessage,
            icon = Icons.Filled.GraphicEq
        )
    }
}
