/*
 * Groups the result of loading an attendance context: the record rows, an optional event sheet and
 * summary, and an optional error message.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceSummary

internal data class AttendanceContextPayload(
    val rows: List<AttendanceRecord>,
    val sheetResponse: AttendanceEventSheetResponse?,
    val summary: AttendanceSummary?,
    val errorMessage: String?,
)
