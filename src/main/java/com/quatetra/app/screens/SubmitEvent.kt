/*
 * Wraps createEvent as a suspending entry point for submitting the event form. It passes through
 * the choir id, the selected date and the shared Compose state holders for the form fields,
 * progress flags, messages, event list and selection. It adds no logic of its own, so the order
 * and effects of any state writes come entirely from createEvent, and it must be called from a
 * coroutine.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatetra.app.network.Event
import java.time.LocalDate

internal suspend fun submitEvent(
    activeChoirId: Int,
    selectedDate: LocalDate,
    createTitle: MutableState<String>,
    createTime: MutableState<String>,
    createEndTime: MutableState<String>,
    isCreating: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    editingEventId: MutableIntState,
    createType: MutableState<String>,
    createLocation: MutableState<String>,
    createNotes: MutableState<String>,
    showCreateForm: MutableState<Boolean>,
    events: MutableState<List<Event>>,
    isLoading: MutableState<Boolean>,
    selectedDateValue: MutableState<String>,
    selectedEventId: MutableIntState
) {
    // Every argument is forwarded by name unchanged. Because these are MutableState holders rather
    // than copied values, any writes createEvent makes are seen by every composable sharing them.
    createEvent(
        activeChoirId = activeChoirId,
        selectedDate = selectedDate,
        createTitle = createTitle,
        createTime = createTime,
        createEndTime = createEndTime,
        isCreating = isCreating,
        statusMessage = statusMessage,
        errorMessage = errorMessage,
        editingEventId = editingEventId,
        createType = createType,
        createLocation = createLocation,
        createNotes = createNotes,
        showCreateForm = showCreateForm,
        events = events,
        isLoading = isLoading,
        selectedDateValue = selectedDateValue,
        selectedEventId = selectedEventId
    )
}
