/*
 * A list item that draws AgendaEventsHeader for the current view, date and month, with the count
 * of visibleEvents. It reads selectedView.value during composition, so it recomposes when the view
 * changes.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quatetra.app.network.Event
import java.time.LocalDate
import java.time.YearMonth

internal class AgendaScreenEventsHeader(
    private val selectedDate: LocalDate,
    private val displayedMonth: YearMonth,
    private val visibleEvents: List<Event>,
    private val selectedView: MutableState<AgendaView>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AgendaEventsHeader(
            view = selectedView.value,
            selectedDate = selectedDate,
            month = displayedMonth,
            count = visibleEvents.size
        )
    }
}
