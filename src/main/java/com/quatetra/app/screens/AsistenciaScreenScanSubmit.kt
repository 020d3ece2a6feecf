/*
 * Holds one scanned QR value together with the screen's shared state holders, message texts and
 * permission flags, and hands them all to asistenciaScreenSubmitScannedQr when invoked. The
 * MutableState fields are shared with the screen, so whatever that function writes to feedback,
 * events, the attendance sheet, the loading flags or isScanning becomes visible there. Plain
 * values such as userId, focusedEventId and the permission booleans are fixed when the instance is
 * built, so a new instance is needed once they change.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.quatetra.app.network.AttendanceCurrentEventResponse
import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceSummary
import com.quatetra.app.network.Event

internal class AsistenciaScreenScanSubmit(
    private val rawValue: String,
    private val qrManualRequiredTitle: String,
    private val qrDeviceAlreadyUsedMessage: String,
    private val focusedEventId: Int?,
    private val onSuppressCentralQrAfterScan: (Int) -> Unit,
    private val scanOnlyUser: Boolean,
    private val preferEventHub: Boolean,
    private val feedback: MutableState<AttendanceFeedback?>,
    private val userId: Int,
    private val scanContext: MutableState<AttendanceCurrentEventResponse?>,
    private val selectedEventId: MutableIntState,
    private val activeChoirId: Int,
    private val hasAttendanceAccess: Boolean,
    private val directScanMode: Boolean,
    private val events: MutableState<List<Event>>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val sheetResponse: MutableState<AttendanceEventSheetResponse?>,
    private val attendanceRows: MutableState<List<AttendanceRecord>>,
    private val attendanceSummary: MutableState<AttendanceSummary?>,
    private val isLoadingEventData: MutableState<Boolean>,
    private val canViewAttendanceSheet: Boolean,
    private val canManageAttendance: Boolean,
    private val isScanning: MutableState<Boolean>
) {
    /**
     * Arguments are passed by position in the callee's order, which differs from the
     * constructor's: rawValue comes last. Several of them share a type, such as the Boolean states
     * and the Strings, so swapping two of them would still compile but would route the wrong
     * values.
     */
    suspend fun invoke() {
        asistenciaScreenSubmitScannedQr(
            qrManualRequiredTitle,
            qrDeviceAlreadyUsedMessage,
            focusedEventId,
            onSuppressCentralQrAfterScan,
            scanOnlyUser,
            preferEventHub,
            feedback,
            userId,
            scanContext,
            selectedEventId,
            activeChoirId,
            hasAttendanceAccess,
            directScanMode,
            events,
            errorMessage,
            isLoading,
            sheetResponse,
            attendanceRows,
            attendanceSummary,
            isLoadingEventData,
            canViewAttendanceSheet,
            canManageAttendance,
            isScanning,
            rawValue
        )
    }
}
