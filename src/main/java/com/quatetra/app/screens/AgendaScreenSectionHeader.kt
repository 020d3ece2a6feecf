/*
 * A list item for the Agenda section header, with its subtitle taken from a string resource. The
 * chip reads Agenda when canCreateEvents is true, otherwise Calendario.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.ui.components.SectionHeader

internal class AgendaScreenSectionHeader(
    private val canCreateEvents: Boolean
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader(
            title = "Agenda",
            subtitle = stringResource(R.string.agenda_subtitle_upcoming),
            chipLabel = if (canCreateEvents) "Agenda" else "Calendario"
        )
    }
}
