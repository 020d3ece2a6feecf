/*
 * Draws the compact agenda header and turns its previous, next and create taps into writes on
 * shared Compose state. The previous and next taps step the date this item was built with by one
 * day or one week, depending on the current view. They store the result back into the
 * selected-date string state, and a composable that owns that state can then build a new header
 * from it.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate
import java.time.YearMonth

internal class AgendaHeaderItem(
    private val selectedDate: LocalDate,
    private val displayedMonth: YearMonth,
    private val canCreateEvents: Boolean,
    private val showCreateForm: MutableState<Boolean>,
    private val selectedView: MutableState<AgendaView>,
    private val selectedDateValue: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The rendered view is read once per composition, while the tap lambdas read
        // selectedView.value again when tapped, so they follow the current view.
        val view = selectedView.value
        AgendaCompactHeader(
            selectedView = view,
            selectedDate = selectedDate,
            displayedMonth = displayedMonth,
            canCreateEvents = canCreateEvents,
            showCreateForm = showCreateForm.value,
            onPreviousTap = {
                val target = when (selectedView.value) {
                    // Stepping starts from the constructor's selectedDate, not from
                    // selectedDateValue, so two quick taps before a rebuild both land one step
                    // back from the same day.
                    AgendaView.DIA -> selectedDate.minusDays(1)
                    AgendaView.SEMANA -> selectedDate.minusWeeks(1)
                    // The month view leaves the selected day unchanged
                    AgendaView.MES -> selectedDate
                }
                selectedDateValue.value = target.toString()
            },
            onNextTap = {
                val target = when (selectedView.value) {
                    AgendaView.DIA -> selectedDate.plusDays(1)
                    AgendaView.SEMANA -> selectedDate.plusWeeks(1)
                    // The month view leaves the selected day unchanged
                    AgendaView.MES -> selectedDate
                }
                selectedDateValue.value = target.toString()
            },
            onCreateToggle = remember(showCreateForm) { { showCreateForm.value = !showCreateForm.value } }
        )
    }
}
