/*
 * Renders a lazy-list item that tells the user the agenda is blocked, shown as an empty-state card
 * with an error icon.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.Composable

import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.ui.components.EmptyStateCard

class AgendaBlockedItemContent(
    private val agendaGate: CapabilityFeatureGate,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        EmptyStateCard(
            title = "Agenda bloqueada",
            message = agendaGate.message ?: "Tu plan actual no incluye agenda.",
            icon = Icons.Filled.ErrorOutline,
        )
    }
}
