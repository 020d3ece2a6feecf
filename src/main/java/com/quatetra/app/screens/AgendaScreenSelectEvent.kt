/*
 * A click handler that stores the event's id as the selection; a null id stores 0.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import com.quatetra.app.network.Event

internal class AgendaScreenSelectEvent(
    private val event: Event,
    private val selectedEventId: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedEventId.intValue = event.id ?: 0
    }
}
