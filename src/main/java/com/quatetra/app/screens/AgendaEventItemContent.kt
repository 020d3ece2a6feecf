/*
 * Renders one agenda event as a lazy-list item by passing it to AgendaEventDetail, along with the
 * caller's permission flags and navigation callbacks. Editing reuses the create-form state: the
 * edit callback is an AgendaScreenEditEvent built over the same MutableState holders that the
 * create form uses. Any change it makes to them is therefore seen by the form and the rest of the
 * screen.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quatetra.app.network.Event

class AgendaEventItemContent(
    private val event: Event,
    private val canManageAttendance: Boolean,
    private val canScanAttendance: Boolean,
    private val canEditEvents: Boolean,
    private val onOpenAttendance: (Int) -> Unit,
    private val onOpenEventQr: (Int) -> Unit,
    private val editingEventId: MutableIntState,
    private val createTitle: MutableState<String>,
    private val createType: MutableState<String>,
    private val createTime: MutableState<String>,
    private val createEndTime: MutableState<String>,
    private val createLocation: MutableState<String>,
    private val createNotes: MutableState<String>,
    private val selectedDateValue: MutableState<String>,
    private val showCreateForm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        AgendaEventDetail(
            event = event,
            canManageAttendance = canManageAttendance && event.can_manage_attendance != false,
            canScanAttendance = canScanAttendance,
            canEditEvents = canEditEvents,
            onOpenAttendance = onOpenAttendance,
            onOpenEventQr = onOpenEventQr,
            onEdit = remember(
                editingEventId,
                createTitle,
                createType,
                createTime,
                createEndTime,
                createLocation,
                createNotes,
                selectedDateValue,
                event,
                showCreateForm,
            ) {
                AgendaScreenEditEvent(
                    event = event,
                    editingEventId = editingEventId,
                    createTitle = createTitle,
                    createType = createType,
                    createTime = createTime,
                    createEndTime = createEndTime,
                    createLocation = createLocation,
                    createNotes = createNotes,
                    selectedDateValue = selectedDateValue,
                    showCreateForm = showCreateForm,
                )
            },
        )
    }
}
