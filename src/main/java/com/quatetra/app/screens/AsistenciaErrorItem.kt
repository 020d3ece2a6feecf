/*
 * Renders a lazy-list item that shows an error card with a fixed Spanish title, the given message
 * and an error-outline icon.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable
import com.quatetra.app.ui.components.EmptyStateCard

internal class AsistenciaErrorItem(
    private val message: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyStateCard(
            title = "No pudimos cargar la asistencia",
            message = message,
            icon = Icons.Filled.ErrorOutline
        )
    }
}
