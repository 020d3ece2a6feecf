/*
 * Shows the card for a failed agenda load inside a lazy list item, using the current error message
 * as its body text.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyItemScope
import com.quatetra.app.ui.components.EmptyStateCard

@Composable
internal fun LazyItemScope.AgendaErrorEmptyStateCard(errorMessage: MutableState<String?>) {
    EmptyStateCard(
        title = "No pudimos cargar la agenda",
        body = errorMessage.value ?: "Intenta nuevamente.",
        icon = Icons.Filled.ErrorOutline
    )
}
