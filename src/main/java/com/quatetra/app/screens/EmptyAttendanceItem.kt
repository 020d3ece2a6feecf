/*
 * Supplies a lazy list item showing an empty-state card with a person icon for the selected event.
 * When personalAttendanceHub is true, the title and message come from string resources, and the
 * message takes the event's display title as its argument. Otherwise both are fixed inline text,
 * and the message embeds the same display title.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.Event
import com.quatetra.app.ui.components.EmptyStateCard

internal class EmptyAttendanceItem(
    private val personalAttendanceHub: Boolean,
    private val selectedEvent: Event,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyStateCard(
            title = if (personalAttendanceHub) {
                stringResource(R.string.attendance_empty_personal_title)
            } else {
                "Sin registros todavia"
            },
            message = if (personalAttendanceHub) {
                stringResource(R.string.attendance_empty_personal_subtitle, selectedEvent.displayTitle())
            } else {
                "Todavía no llegaron registros para ${selectedEvent.displayTitle()}."
            },
            icon = Icons.Filled.Person,
        )
    }
}
