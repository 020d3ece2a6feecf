/*
 * Wraps the agenda month calendar in a full-width interactive surface card for use as a lazy list
 * item. All arguments go straight through to AgendaCalendarCard: the pager state and base month
 * position the months, and eventsByDate supplies each day's events. The caller's own state holders
 * for the date string and the selected event id are handed on, not copies, so updates to them are
 * shared with the caller.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quatetra.app.network.Event
import com.quatetra.app.ui.components.InteractiveSurfaceCard
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun LazyItemScope.AgendaPagerCard(
    pagerState: PagerState,
    baseMonth: YearMonth,
    selectedDate: LocalDate,
    eventsByDate: Map<LocalDate, List<Event>>,
    selectedDateValue: MutableState<String>,
    selectedEventId: MutableIntState
) {
    InteractiveSurfaceCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        AgendaCalendarCard(
            pagerState = pagerState,
            baseMonth = baseMonth,
            selectedDate = selectedDate,
            eventsByDate = eventsByDate,
            selectedDateValue = selectedDateValue,
            selectedEventId = selectedEventId
        )
    }
}
