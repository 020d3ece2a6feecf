/*
 * Renders the create-or-edit event form as a lazy list item. It reads each field from its own
 * shared state holder and passes plain values down to AgendaCreateEventCard. Field edits go
 * through setter objects, and cancel resets the form and hides it. Save launches submitEvent in
 * the caller's scope with every state holder it may touch.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quatetra.app.network.Event
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AgendaCreateItem(
    selectedDate: LocalDate,
    createTitle: MutableState<String>,
    createType: MutableState<String>,
    createTime: MutableState<String>,
    createEndTime: MutableState<String>,
    createLocation: MutableState<String>,
    createNotes: MutableState<String>,
    editingEventId: MutableIntState,
    showCreateForm: MutableState<Boolean>,
    isCreating: MutableState<Boolean>,
    scope: CoroutineScope,
    activeChoirId: Int,
    statusMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
    events: MutableState<List<Event>>,
    isLoading: MutableState<Boolean>,
    selectedDateValue: MutableState<String>,
    selectedEventId: MutableIntState
) {
    // Reading every value here subscribes this item to those states, so it recomposes whenever any
    // field or the creating flag changes.
    val title = createTitle.value
    val type = createType.value
    val time = createTime.value
    val endTime = createEndTime.value
    val location = createLocation.value
    val notes = createNotes.value
    val creating = isCreating.value
    // A positive id means an existing event is being edited
    val isEditing = editingEventId.intValue > 0

    // Each setter is keyed on its state holder, so the same callback instance survives
    // recomposition and is rebuilt only if a different holder is passed in.
    val onTitleChange = remember(createTitle) { CreateTitleSetter(createTitle) }
    val onTypeChange = remember(createType) { CreateTypeSetter(createType) }
    val onTimeChange = remember(createTime) { CreateTimeSetter(createTime) }
    val onEndTimeChange = remember(createEndTime) { CreateEndTimeSetter(createEndTime) }
    val onLocationChange = remember(createLocation) { CreateLocationSetter(createLocation) }
    val onNotesChange = remember(createNotes) { CreateNotesSetter(createNotes) }
    // Keyed on all eight holders it clears, so replacing any of them builds a fresh reset callback
    // that points at the new one.
    val onCancel = remember(
        editingEventId,
        createTitle,
        createType,
        createTime,
        createEndTime,
        createLocation,
        createNotes,
        showCreateForm
    ) {
        ResetEventFormAndHide(
            editingEventId,
            createTitle,
            createType,
            createTime,
            createEndTime,
            createLocation,
            createNotes,
            showCreateForm
        )
    }

    // Arguments are passed by position, so their order must match AgendaCreateEventCard's
    // parameter list; swapping two String arguments would still compile.
    AgendaCreateEventCard(
        selectedDate,
        title,
        type,
        time,
        endTime,
        location,
        notes,
        creating,
        isEditing,
        onTitleChange,
        onTypeChange,
        onTimeChange,
        onEndTimeChange,
        onLocationChange,
        onNotesChange,
        onCancel,
        {
            // The save callback is not remembered, so a new one is created on each
            // recomposition. Each tap launches submitEvent in `scope`, so the save keeps
            // running after this item leaves composition, for as long as `scope` lives.
            scope.launch {
                // submitEvent receives the state holders rather than snapshot values, so whatever
                // it reads or writes goes through the same states this item and its callers
                // observe.
                submitEvent(
                    activeChoirId,
                    selectedDate,
                    createTitle,
                    createTime,
                    createEndTime,
                    isCreating,
                    statusMessage,
                    errorMessage,
                    editingEventId,
                    createType,
                    createLocation,
                    createNotes,
                    showCreateForm,
                    events,
                    isLoading,
                    selectedDateValue,
                    selectedEventId
                )
            }
        }
    )
}
