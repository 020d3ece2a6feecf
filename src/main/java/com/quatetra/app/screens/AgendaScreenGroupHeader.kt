/*
 * A list item that shows a date group's header with that date and the number of events in
 * dayEvents.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.network.Event
import java.time.LocalDate

internal class AgendaScreenGroupHeader(
    private val date: LocalDate,
    private val dayEvents: List<Event>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AgendaGroupDateHeader(date, dayEvents.size)
    }
}
