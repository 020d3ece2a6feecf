/*
 * Shows the agenda's empty-state card as a lazy list item, reading the shared status message each
 * time it composes.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quatetra.app.ui.components.EmptyStateCard

internal class AgendaEmptyStateItem(
    private val statusMessage: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyStateCard(
            title = "Agenda",
            message = statusMessage.value.orEmpty(),
            icon = Icons.Filled.CalendarMonth
        )
    }
}
