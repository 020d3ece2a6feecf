/*
 * Renders one event row of a lazy list by index. The row is selected when its id matches the
 * shared selected id, and a click stores that id and clears any feedback.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quatetra.app.network.Event

internal class AttendanceEventItem(
    private val items: List<Event>,
    private val selectedEventId: MutableIntState,
    private val feedback: MutableState<AttendanceFeedback?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // A null id becomes 0, so such an event also shows as selected whenever the shared value
        // is 0.
        val eventId = event.id ?: 0
        AttendanceEventRow(
            event = event,
            selected = eventId == selectedEventId.intValue,
            onClick = remember(selectedEventId, event, feedback) {
                {
                    selectedEventId.intValue = eventId
                    feedback.value = null
                }
            },
        )
    }
}
