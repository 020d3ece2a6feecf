/*
 * Shows the agenda's weekday header above a swipeable pager of month grids. Tapping a day stores
 * that date as an ISO string and selects the first event on that day.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatetra.app.network.Event
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun ColumnScope.AgendaCalendarCard(
    pagerState: PagerState,
    baseMonth: YearMonth,
    selectedDate: LocalDate,
    eventsByDate: Map<LocalDate, List<Event>>,
    selectedDateValue: MutableState<String>,
    selectedEventId: MutableIntState
) {
    AgendaWeekHeader()
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .height(318.dp),
    ) { page ->
        // Page 18 shows the base month
        val pageMonth = baseMonth.plusMonths((page - AGENDA_BASE_PAGE).toLong())
        AgendaMonthPage(
            pageMonth,
            selectedDate,
            eventsByDate,
            { date: LocalDate ->
                selectedDateValue.value = date.toString()
                // When the map has no entry for the date, orEmpty gives an empty list, so the
                // selected event id falls back to 0.
                val dayEvents = eventsByDate[date].orEmpty()
                selectedEventId.intValue = dayEvents.firstOrNull()?.id ?: 0
            }
        )
    }
}
