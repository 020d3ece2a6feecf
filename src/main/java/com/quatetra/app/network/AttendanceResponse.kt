package com.quatetra.app.network

data class AttendanceResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val asistencia: List<AttendanceRecord>? = null,
    val attendance: List<AttendanceRecord>? = null,
    val data: List<AttendanceRecord>? = null,
    val summary: AttendanceSummary? = null,
    val message: String? = null
) {
    // Merges all record lists, keeping insertion order; later records replace earlier ones with the same key.
    fun items(): List<AttendanceRecord> {
        // A replaced key keeps the position where it first appeared, not the later record's
        // position.
        val keyed = linkedMapOf<Any, AttendanceRecord>()
        // Null lists are skipped, so the result is empty when all three are null; on duplicates,
        // data outranks attendance, which outranks asistencia.
        listOfNotNull(asistencia, attendance, data)
            .flatten()
            .forEach { record -> keyed[stableKey(record)] = record }
        return keyed.values.toList()
    }
}
