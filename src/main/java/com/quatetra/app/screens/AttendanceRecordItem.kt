/*
 * Renders one attendance record row of a lazy list by index. It hands the shared screen state and
 * coroutine scope to rememberAttendanceRowAction to build the row's mark action. The row shows as
 * marking only while markingAttendeeId holds the value attendeeId gives for this record.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceSummary
import kotlinx.coroutines.CoroutineScope

/**
 * The fields are MutableState references rather than plain values, so whatever the mark action
 * writes is seen by every reader of the same state.
 */
internal class AttendanceRecordItem(
    private val items: List<AttendanceRecord>,
    private val canManageAttendance: Boolean,
    private val markingAttendeeId: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val selectedEventId: MutableIntState,
    private val attendanceRows: MutableState<List<AttendanceRecord>>,
    private val attendanceSummary: MutableState<AttendanceSummary?>,
    private val feedback: MutableState<AttendanceFeedback?>,
    private val sheetResponse: MutableState<AttendanceEventSheetResponse?>,
    private val isLoadingEventData: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val canViewAttendanceSheet: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The scope parameter is the list's item scope and shadows the field, which is why the
     * coroutine scope is passed below as this.scope.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val record = items[index]
        val attendeeId = attendeeId(record)
        // canManageAttendance is used twice: as canMark for the row and again when building the
        // action.
        AttendanceTableRow(
            record = record,
            canMark = canManageAttendance,
            isMarking = markingAttendeeId.value == attendeeId,
            onMark = rememberAttendanceRowAction(
                record = record,
                scope = this.scope,
                selectedEventId = selectedEventId,
                markingAttendeeId = markingAttendeeId,
                attendanceRows = attendanceRows,
                attendanceSummary = attendanceSummary,
                feedback = feedback,
                sheetResponse = sheetResponse,
                isLoadingEventData = isLoadingEventData,
                errorMessage = errorMessage,
                canViewAttendanceSheet = canViewAttendanceSheet,
                canManageAttendance = canManageAttendance,
            ),
        )
    }
}
