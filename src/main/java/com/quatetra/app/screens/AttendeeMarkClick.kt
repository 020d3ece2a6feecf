/*
 * Handles a click that manually marks one attendee present for the selected event. It reads the
 * attendee id from the row and posts the mark through the shared API service inside the given
 * coroutine scope. It then merges the returned record and summary into the screen's mutable state,
 * shows success or error feedback, and reloads the event sheet. The markingAttendeeId state holds
 * the attendee's id while the request runs and is cleared at the end whatever the outcome, so the
 * UI can tell which row is busy.
 */
package com.quatetra.app.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceRequest
import com.quatetra.app.network.AttendanceSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AttendeeMarkClick(
    private val row: AttendanceRecord,
    private val scope: CoroutineScope,
    private val selectedEventId: MutableIntState,
    private val markingAttendeeId: MutableState<Int?>,
    private val attendanceRows: MutableState<List<AttendanceRecord>>,
    private val attendanceSummary: MutableState<AttendanceSummary?>,
    private val feedback: MutableState<AttendanceFeedback?>,
    private val sheetResponse: MutableState<AttendanceEventSheetResponse?>,
    private val isLoadingEventData: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val canViewAttendanceSheet: Boolean,
    private val canManageAttendance: Boolean,
) : () -> Unit {
    override fun invoke() {
        val attendeeId = attendeeId(row)
        // Nothing happens unless both ids are positive. For example, with no event selected (id 0)
        // the click is ignored and no request is sent.
        if (selectedEventId.intValue > 0 && attendeeId > 0) {
            scope.launch {
                try {
                    markingAttendeeId.value = attendeeId
                    val response = ApiClient.apiService.registrarAsistencia(
                        AttendanceRequest(
                            event_id = selectedEventId.intValue,
                            attendee_id = attendeeId
                        )
                    )
                    // A null attendance in the response leaves the rows as they are; otherwise the
                    // returned record replaces its row.
                    response.attendance?.let { attendance ->
                        attendanceRows.value = attendanceRows.value.replaceAttendanceRow(attendance)
                    }
                    // A response without a summary keeps the previous one rather than clearing it.
                    attendanceSummary.value = response.summary ?: attendanceSummary.value
                    feedback.value = AttendanceFeedback(
                        kind = AttendanceFeedbackKind.Success,
                        title = "Asistencia actualizada",
                        message = response.message ?: "Se marco la asistencia manualmente.",
                        accent = Color(0xFF0FA67E),
                        icon = Icons.Filled.DoneAll
                    )
                    // Reload the event sheet after the manual mark
                    loadSelectedEventContext(
                        sheetResponse,
                        attendanceRows,
                        attendanceSummary,
                        isLoadingEventData,
                        errorMessage,
                        canViewAttendanceSheet,
                        canManageAttendance,
                        selectedEventId.intValue,
                        true
                    )
                } catch (error: Exception) {
                    // The shown message prefers the parsed API message, then the exception's own
                    // message, then a fixed fallback text.
                    val apiError = ApiClient.parseApiMessageError(error)
                    feedback.value = AttendanceFeedback(
                        kind = AttendanceFeedbackKind.Error,
                        title = "No pudimos actualizar",
                        message = apiError?.message ?: error.message ?: "Intenta nuevamente para registrar la asistencia manual.",
                        accent = Color(0xFFB24747),
                        icon = Icons.Filled.ErrorOutline
                    )
                } finally {
                    // Runs after both success and failure, releasing the busy marker for the row.
                    markingAttendeeId.value = null
                }
            }
        }
    }
}
