/*
 * Sends the attendance-sheet request for one event only when the caller may view or manage
 * attendance. Without either permission it returns null; otherwise the request's outcome comes
 * back as a Result.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AttendanceEventSheetResponse

internal class FetchAttendanceSheetCall(
    private val canViewAttendanceSheet: Boolean,
    private val canManageAttendance: Boolean,
    private val eventId: Int
) {
    suspend fun invoke(): Result<AttendanceEventSheetResponse>? {
        // Null means the sheet was never requested because the user can neither view nor manage
        // attendance; a failed Result means the request failed.
        return if (!canViewAttendanceSheet && !canManageAttendance) {
            null
        } else {
            // runCatching also turns request errors into a failed Result.
            runCatching { ApiClient.apiService.getAttendanceSheet(eventId) }
        }
    }
}
