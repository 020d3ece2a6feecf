/*
 * Renders the attendance-management header inside a lazy list item, using values and mutable
 * states that a parent composable passes in. When invoked, it works out whether managing and
 * scanning are allowed for the selected event and hands three callbacks to AttendanceManagerHero.
 * The scan callback goes through local authentication before it shows the scanner. The refresh
 * callback reloads the events and then, if one is selected, reloads that event's attendance data.
 * Every callback reads from and writes to the shared state holders instead of keeping state of its
 * own.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceSummary
import com.quatetra.app.network.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Contenido del item de la lista que muestra el encabezado de gestión de asistencia.
// Los campos son valores y estados capturados del composable padre.
internal class AttendanceManagerItem(
    private val selectedEvent: Event?,
    private val canManageAttendance: Boolean,
    private val canScanAttendance: Boolean,
    private val onOpenEventQr: (Int) -> Unit,
    private val feedbackState: MutableState<AttendanceFeedback?>,
    private val isScanningState: MutableState<Boolean>,
    private val scannerVisibleState: MutableState<Boolean>,
    private val activity: FragmentActivity?,
    private val context: Context,
    private val qrLocalAuthUnavailable: String,
    private val qrLocalAuthTitle: String,
    private val qrLocalAuthSubtitle: String,
    private val qrLocalAuthCancel: String,
    private val qrLocalAuthFailed: String,
    private val qrLocalAuthInProgressState: MutableState<Boolean>,
    private val qrLocalAuthGrantedState: MutableState<Boolean>,
    private val qrLocalAuthMessageState: MutableState<String?>,
    private val qrLocalAuthRequiredTitle: String,
    private val qrLocalAuthCanceled: String,
    private val scope: CoroutineScope,
    private val activeChoirId: Int,
    private val hasAttendanceAccess: Boolean,
    private val focusedEventId: Int?,
    private val directScanMode: Boolean,
    private val eventsState: MutableState<List<Event>>,
    private val selectedEventIdState: MutableIntState,
    private val errorMessageState: MutableState<String?>,
    private val isLoadingState: MutableState<Boolean>,
    private val sheetResponseState: MutableState<AttendanceEventSheetResponse?>,
    private val attendanceRowsState: MutableState<List<AttendanceRecord>>,
    private val attendanceSummaryState: MutableState<AttendanceSummary?>,
    private val isLoadingEventDataState: MutableState<Boolean>,
    private val canViewAttendanceSheet: Boolean
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val feedback = feedbackState.value
        // Managing needs an event with a positive id, so a null event (treated as id 0) or an id
        // of 0 hides the manage actions even when canManageAttendance is true.
        val canManageHere = (selectedEvent?.id ?: 0) > 0 && canManageAttendance
        // Scanning uses the same positive-id rule: canScanAttendance true with event id 5 gives
        // true, and with no event it gives false.
        val canScan = canScanAttendance && (selectedEvent?.id ?: 0) > 0
        val isScanning = isScanningState.value

        // A new lambda is built on every composition, and it reads isScanningState when tapped
        // rather than the isScanning snapshot, so it sees the current value.
        val onScan: () -> Unit = {
            if (!isScanningState.value) {
                val e = selectedEvent
                // Only an event whose hasOpenAttendance() is true starts authentication; for any
                // other event the tap does nothing.
                if (e != null && e.hasOpenAttendance()) {
                    // Clears the old feedback first so a stale message is not left showing while
                    // authentication may write its own result to feedbackState.
                    feedbackState.value = null
                    // The scanner becomes visible only through onGranted, so a cancelled or failed
                    // authentication leaves it hidden.
                    requestQrLocalAuthentication(
                        activity = activity,
                        context = context,
                        qrLocalAuthUnavailable = qrLocalAuthUnavailable,
                        qrLocalAuthTitle = qrLocalAuthTitle,
                        qrLocalAuthSubtitle = qrLocalAuthSubtitle,
                        qrLocalAuthCancel = qrLocalAuthCancel,
                        qrLocalAuthFailed = qrLocalAuthFailed,
                        qrLocalAuthInProgressState = qrLocalAuthInProgressState,
                        qrLocalAuthGrantedState = qrLocalAuthGrantedState,
                        qrLocalAuthMessageState = qrLocalAuthMessageState,
                        qrLocalAuthRequiredTitle = qrLocalAuthRequiredTitle,
                        feedbackState = feedbackState,
                        qrLocalAuthCanceled = qrLocalAuthCanceled,
                        onGranted = { scannerVisibleState.value = true }
                    )
                }
            }
        }

        // Remembered with selectedEvent and onOpenEventQr as keys, so the same lambda is reused
        // across recompositions until one of them changes.
        val onOpenQr: () -> Unit = remember(selectedEvent, onOpenEventQr) { {
            // With no selected event the callback does nothing.
            selectedEvent?.id?.let { onOpenEventQr(it) }
        } }

        AttendanceManagerHero(
            selectedEvent = selectedEvent,
            feedback = feedback,
            canManageAttendance = canManageHere,
            canScanAttendance = canScan,
            isScanning = isScanning,
            onScanAttendance = onScan,
            onOpenEventQr = onOpenQr,
            onRefresh = {
                scope.launch {
                    // Runs in silent mode inside the coroutine launched on scope, and must finish
                    // before the event data is reloaded.
                    loadEvents(
                        activeChoirId = activeChoirId,
                        hasAttendanceAccess = hasAttendanceAccess,
                        focusedEventId = focusedEventId,
                        directScanMode = directScanMode,
                        eventsState = eventsState,
                        selectedEventIdState = selectedEventIdState,
                        errorMessageState = errorMessageState,
                        isLoadingState = isLoadingState,
                        feedbackState = feedbackState,
                        silent = true
                    )
                    // Read after loadEvents returns, so it uses whatever selection is in the state
                    // at that point rather than the selectedEvent captured when this item was
                    // built.
                    val selectedEventId = selectedEventIdState.intValue
                    // An id of 0 or less means nothing is selected, so no event data is loaded.
                    if (selectedEventId > 0) {
                        // This reload uses the event-data loading flag instead of the list's
                        // isLoadingState, and passes the unfiltered canManageAttendance rather
                        // than canManageHere.
                        loadSelectedEventContext(
                            sheetResponseState = sheetResponseState,
                            attendanceRowsState = attendanceRowsState,
                            attendanceSummaryState = attendanceSummaryState,
                            isLoadingState = isLoadingEventDataState,
                            errorMessageState = errorMessageState,
                            canViewAttendanceSheet = canViewAttendanceSheet,
                            canManageAttendance = canManageAttendance,
                            selectedEventId = selectedEventId,
                            silent = true
                        )
                    }
                }
            }
        )
    }
}
