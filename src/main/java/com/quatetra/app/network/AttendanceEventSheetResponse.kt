package com.quatetra.app.network

data class AttendanceEventSheetResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val event: Event? = null,
    val attendance: List<AttendanceRecord>? = null,
    val data: List<AttendanceRecord>? = null,
    val summary: AttendanceSummary? = null,
) {
    fun rows(): List<AttendanceRecord> {
        // Rows from data are added after attendance, so on a shared key the data row wins yet
        // keeps the earlier row's position.
        val all = buildList {
            addAll(attendance.orEmpty())
            addAll(data.orEmpty())
        }
        // Dedupe by stable key; a later row with the same key replaces the earlier one.
        val seen = LinkedHashMap<Any?, AttendanceRecord>()
        for (row in all) {
            seen[stableKey(row)] = row
        }
        return seen.values.toList()
    }
}
