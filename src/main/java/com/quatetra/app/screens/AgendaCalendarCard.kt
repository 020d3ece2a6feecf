package com.quatetra.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatetra.app.network.Event
import java.time.LocalDate
import java.time.YearMonth
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/**
 * Calendar card content: a week-day header above a horizontal pager with one month per page.
 */
internal class AgendaCalendarCard(
    private val pagerState: PagerState,
    private val baseMonth: YearMonth,
    private val selectedDate: LocalDate,
    private val eventsByDate: Map<LocalDate, List<Event>>,
    private val selectedDateValue: MutableState<String>,
    private val selectedEventId: MutableIntState
) : Lambda<Unit>(3), Function3<ColumnScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        cardScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C492@20411L18,498@20665L607,493@20450L822:AgendaScreen.kt#s90vl0")
        // Skips the header and pager when nothing changed and skipping is allowed.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                1728569967,
                changed,
                -1,
                "com.quatetra.app.screens.AgendaScreen.<anonymous>.<anonymous>.<anonymous> (AgendaScreen.kt:492)"
            )
        }
        AgendaWeekHeader(composer, 0)
        HorizontalPager(
            pagerState,
            Modifier
                .fillMaxWidth()
                .height(318.dp),
            null,
            null,
            0,
            0.dp,
            null,
            null,
            false,
            false,
            null,
            null,
            rememberComposableLambda(
                504324786,
                true,
                object : Lambda<Unit>(4), Function4<PagerScope, Int, Composer, Int, Unit> {
                    override fun invoke(pagerScope: PagerScope, page: Int, pageComposer: Composer, pageChanged: Int) {
                        sourceInformation(pageComposer, "C500@20796L454:AgendaScreen.kt#s90vl0")
                        if (isTraceInProgress()) {
                            traceEventStart(
                                504324786,
                                pageChanged,
                                -1,
                                "com.quatetra.app.screens.AgendaScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AgendaScreen.kt:499)"
                            )
                        }
                        // Page 18 shows the base month
                        val pageMonth = baseMonth.plusMonths((page - 18).toLong())
                        // Worked example for pageMonth: page 17 shows the month before baseMonth,
                        // and page 21 shows three months after it. Pages below 18 reach into the
                        // past.
                        AgendaMonthPage(
                            pageMonth,
                            selectedDate,
                            eventsByDate,
                            { date: LocalDate ->
                                selectedDateValue.value = date.toString()
                                // A day with no entry in eventsByDate is treated as an empty list.
                                val dayEvents = eventsByDate[date].orEmpty()
                                // Picking a date also selects its first event. If the day has
                                // none, the selection is reset to 0.
                                selectedEventId.intValue = dayEvents.firstOrNull()?.id ?: 0
                            },
                            pageComposer,
                            584
                        )
                        // Each page closes its own trace section before the card's outer one ends.
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                },
                composer,
                54
            ) as Function4<PagerScope, Int, Composer, Int, Unit>,
            composer,
            48,
            384,
            4092
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
