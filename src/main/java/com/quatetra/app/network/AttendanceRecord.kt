/*
 * Models one attendance entry whose fields are all nullable and default to null, so any subset may
 * be given; displayState condenses the overlapping status fields into one string.
 */
package com.quatetra.app.network

data class AttendanceRecord(
    val id: Int? = null,
    val user_id: Int? = null,
    val evento_id: Int? = null,
    val usuario_id: Int? = null,
    val estado_asistencia: String? = null,
    val estado: String? = null,
    val raw_status: String? = null,
    val fecha_registro: String? = null,
    val created_at: String? = null,
    val user_name: String? = null,
    val display_name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val role_label: String? = null,
    val voice_label: String? = null,
    val effective_status: String? = null,
    val status_label: String? = null,
    val status_short_label: String? = null,
    val is_present: Boolean? = null,
    val is_registered: Boolean? = null,
    val present_at: String? = null,
    val source: String? = null,
    val source_label: String? = null,
    val notes: String? = null,
    val marked_by: String? = null,
    val event_date: String? = null,
    val event_time: String? = null,
) {
    /**
     * Returns the first non-null of four fields in this order, so an empty but non-null
     * status_label still wins; if all four are null, the result is "sin estado".
     */
    fun displayState(): String =
        status_label ?: estado_asistencia ?: estado ?: effective_status ?: "sin estado"
}
