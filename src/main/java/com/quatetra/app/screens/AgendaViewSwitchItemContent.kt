/*
 * Renders the agenda view switch as a list item. It shows the view held in the shared selectedView
 * state and writes each chosen view back into that state, so every reader of it follows the
 * choice.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AgendaViewSwitchItemContent(
    private val selectedView: MutableState<AgendaView>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val view = selectedView.value
        AgendaViewSwitch(
            selectedView = view,
            onViewChange = { selectedView.value = it },
        )
    }
}
