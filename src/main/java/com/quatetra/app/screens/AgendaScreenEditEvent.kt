/*
 * Works as a click handler that opens the create form in edit mode for one event. It first copies
 * the event into the shared form state holders through loadEventIntoForm, then makes the form
 * visible.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatetra.app.network.Event

internal class AgendaScreenEditEvent(
    private val event: Event,
    private val editingEventId: MutableIntState,
    private val createTitle: MutableState<String>,
    private val createType: MutableState<String>,
    private val createTime: MutableState<String>,
    private val createEndTime: MutableState<String>,
    private val createLocation: MutableState<String>,
    private val createNotes: MutableState<String>,
    private val selectedDateValue: MutableState<String>,
    private val showCreateForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        loadEventIntoForm(
            event = event,
            editingEventId = editingEventId,
            createTitle = createTitle,
            createType = createType,
            createTime = createTime,
            createEndTime = createEndTime,
            createLocation = createLocation,
            createNotes = createNotes,
            selectedDateValue = selectedDateValue
        )
        // Visibility is set last, after the fields hold the event's values. showCreateForm is not
        // passed to loadEventIntoForm, so only this step opens the form.
        showCreateForm.value = true
    }
}
