/*
 * Holds one fetched attendance sheet (rows, sheet response, summary or error) with the time it was
 * saved, and tells whether it is still recent enough to reuse.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.AttendanceEventSheetResponse
import com.quatetra.app.network.AttendanceRecord
import com.quatetra.app.network.AttendanceSummary

/**
 * The freshness check is inclusive: with savedAt 1000, a now of 46000 is fresh and 46001 is not.
 */
internal data class AttendanceSheetCacheEntry(
    val rows: List<AttendanceRecord>,
    val sheetResponse: AttendanceEventSheetResponse?,
    val summary: AttendanceSummary?,
    val errorMessage: String?,
    val savedAt: Long = System.currentTimeMillis(),
) {
    // Cached sheets stay valid for 45 seconds.
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean =
        (now - savedAt) <= 45_000L
}
