package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.quatetra.app.network.Event
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

/**
 * Content of one lazy-list item that shows the create/edit event card and binds each form field to
 * its MutableState.
 */
internal class AgendaCreateItem(
    private val selectedDate: LocalDate,
    private val createTitle: MutableState<String>,
    private val createType: MutableState<String>,
    private val createTime: MutableState<String>,
    private val createEndTime: MutableState<String>,
    private val createLocation: MutableState<String>,
    private val createNotes: MutableState<String>,
    private val editingEventId: MutableIntState,
    private val showCreateForm: MutableState<Boolean>,
    private val isCreating: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val activeChoirId: Int,
    private val statusMessage: MutableState<String>,
    private val errorMessage: MutableState<String>,
    private val events: MutableState<List<Event>>,
    private val isLoading: MutableState<Boolean>,
    private val selectedDateValue: MutableState<String>,
    private val selectedEventId: MutableIntState
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(
            composer,
            "C474@19674L20,475@19731L19,476@19787L19,477@19846L22,478@19909L23,479@19970L20,480@20027L111,464@19211L1012:AgendaScreen.kt#s90vl0"
        )
        // Skips the whole body when the caller reports nothing changed and the composer allows
        // skipping. The card then keeps what it last showed.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // This runs after the skip check, so an early return never leaves a trace start without
        // its end.
        if (isTraceInProgress()) {
            traceEventStart(
                1484926131,
                changed,
                -1,
                "com.quatetra.app.screens.AgendaScreen.<anonymous>.<anonymous> (AgendaScreen.kt:464)"
            )
        }
        // Reading each .value here subscribes this item to those states, so typing in any field
        // recomposes the card with the new text.
        val title = createTitle.value
        val type = createType.value
        val time = createTime.value
        val endTime = createEndTime.value
        val location = createLocation.value
        val notes = createNotes.value
        val creating = isCreating.value
        // A positive id means an existing event is being edited
        val isEditing = editingEventId.intValue > 0

        // Each remember group has its own key. Reordering or merging them would hand one field's
        // callback to another.
        composer.startReplaceGroup(526607772)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        // The callback is keyed on the state object, not its text. It is rebuilt only when a
        // different MutableState is passed in, so the card gets the same lambda instance across
        // keystrokes.
        val titleChanged = composer.changed(createTitle)
        var onTitleChange = composer.rememberedValue()
        // Composer.Empty marks the first composition, when nothing has been remembered yet.
        if (titleChanged || onTitleChange === Composer.Empty) {
            onTitleChange = { value: String -> createTitle.value = value }
            composer.updateRememberedValue(onTitleChange)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(526609595)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        val typeChanged = composer.changed(createType)
        var onTypeChange = composer.rememberedValue()
        if (typeChanged || onTypeChange === Composer.Empty) {
            onTypeChange = { value: String -> createType.value = value }
            composer.updateRememberedValue(onTypeChange)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(526611387)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        val timeChanged = composer.changed(createTime)
        var onTimeChange = composer.rememberedValue()
        if (timeChanged || onTimeChange === Composer.Empty) {
            onTimeChange = { value: String -> createTime.value = value }
            composer.updateRememberedValue(onTimeChange)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(526613278)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        val endTimeChanged = composer.changed(createEndTime)
        var onEndTimeChange = composer.rememberedValue()
        if (endTimeChanged || onEndTimeChange === Composer.Empty) {
            onEndTimeChange = { value: String -> createEndTime.value = value }
            composer.updateRememberedValue(onEndTimeChange)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(526615295)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        val locationChanged = composer.changed(createLocation)
        var onLocationChange = composer.rememberedValue()
        if (locationChanged || onLocationChange === Composer.Empty) {
            onLocationChange = { value: String -> createLocation.value = value }
            composer.updateRememberedValue(onLocationChange)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(526617244)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        val notesChanged = composer.changed(createNotes)
        var onNotesChange = composer.rememberedValue()
        if (notesChanged || onNotesChange === Composer.Empty) {
            onNotesChange = { value: String -> createNotes.value = value }
            composer.updateRememberedValue(onNotesChange)
        }
        composer.endReplaceGroup()

        composer.startReplaceGroup(526619159)
        sourceInformation(composer, "CC(remember):AgendaScreen.kt#9igjgp")
        // `or` is used instead of `||` so every changed() call runs on every pass.
        // Short-circuiting would skip slot reads and misalign later remembered values.
        val cancelChanged = composer.changed(editingEventId) or composer.changed(createTitle) or
            composer.changed(createType) or composer.changed(createTime) or
            composer.changed(createEndTime) or composer.changed(createLocation) or
            composer.changed(createNotes) or composer.changed(showCreateForm)
        var onCancel = composer.rememberedValue()
        if (cancelChanged || onCancel === Composer.Empty) {
            // The cancel callback is rebuilt if any of the eight states it clears is a different
            // instance.
            onCancel = {
                cancelCreateEvent(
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
            composer.updateRememberedValue(onCancel)
        }
        composer.endReplaceGroup()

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
            onTitleChange as (String) -> Unit,
            onTypeChange as (String) -> Unit,
            onTimeChange as (String) -> Unit,
            onEndTimeChange as (String) -> Unit,
            onLocationChange as (String) -> Unit,
            onNotesChange as (String) -> Unit,
            onCancel as () -> Unit,
            {
                // The save callback is not remembered, so a new one is created on each
                // recomposition. Each tap launches saveCreatedEvent in `scope`, so the save keeps
                // running after this item leaves composition, for as long as `scope` lives.
                scope.launch {
                    saveCreatedEvent(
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
            },
            composer,
            8,
            0
        )
        // Closes the trace section opened at the top of the body.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
