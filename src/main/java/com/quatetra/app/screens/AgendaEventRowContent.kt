/*
 * Renders the agenda event at one list position, marks it as focused when its id matches the
 * focused event, and gives it a click handler that selects it.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.quatetra.app.network.Event

@Composable
internal fun LazyItemScope.AgendaEventRowContent(
    items: List<Event>,
    index: Int,
    focusedEvent: Event?,
    selectedEventId: MutableIntState
) {
    val event = items[index]
    // Missing ids count as 0 on both sides.
    val isFocused = (event.id ?: 0) == (focusedEvent?.id ?: 0)
    // The callback is rebuilt only when the event or the state holder changes.
    val onClick = remember(selectedEventId, event) {
        AgendaScreenSelectEvent(event, selectedEventId)
    }

    AgendaDayEventRow(
        event = event,
        isFocused = isFocused,
        onClick = onClick
    )
}
