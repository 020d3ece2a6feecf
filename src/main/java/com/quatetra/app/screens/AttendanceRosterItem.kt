/*
 * Supplies a lazy list item that draws the roster header from the selected event, which may be
 * null, and the rows being displayed; the item scope is not used.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.Event

internal class AttendanceRosterItem(
    private val selectedEvent: Event?,
    private val displayRows: List<AttendanceRecord>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        AttendanceRosterHeader(selectedEvent = selectedEvent, displayRows = displayRows)
    }
}
