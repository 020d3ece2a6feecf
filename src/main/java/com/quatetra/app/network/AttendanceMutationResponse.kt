/*
 * Holds an attendance mutation reply; every field, including the single record and summary,
 * defaults to null.
 */
package com.quatetra.app.network

data class AttendanceMutationResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val event: Event? = null,
    val attendance: AttendanceRecord? = null,
    val summary: AttendanceSummary? = null,
)
