/*
 * One calendar grid day: its date, whether it is in the current month, and its events.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event
import java.time.LocalDate

internal data class CalendarCell(
    val date: LocalDate,
    val inCurrentMonth: Boolean,
    val events: List<Event>,
)
