/*
 * Packages the event form's shared states into a no-argument callback that clears the form through
 * resetEventForm and then hides it. The callback can be passed anywhere a () -> Unit is expected.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetEventFormAndHide(
    private val editingEventId: MutableIntState,
    private val createTitle: MutableState<String>,
    private val createType: MutableState<String>,
    private val createTime: MutableState<String>,
    private val createEndTime: MutableState<String>,
    private val createLocation: MutableState<String>,
    private val createNotes: MutableState<String>,
    private val showCreateForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resetEventForm(
            editingEventId = editingEventId,
            createTitle = createTitle,
            createType = createType,
            createTime = createTime,
            createEndTime = createEndTime,
            createLocation = createLocation,
            createNotes = createNotes
        )
        // Only the visibility flag is changed here; every other state is left to resetEventForm.
        showCreateForm.value = false
    }
}
