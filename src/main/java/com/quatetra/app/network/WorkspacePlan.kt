/*
 * Plan details whose feature fields are integers, enabled only when exactly 1.
 */
package com.quatetra.app.network

data class WorkspacePlan(
    val id: Int? = null,
    val code: String? = null,
    val name: String? = null,
    val description: String? = null,
    val agenda_enabled: Int? = null,
    val attendance_qr_enabled: Int? = null
) {
    /**
     * Null, 0 or any other value means disabled.
     */
    fun agendaEnabled(): Boolean = agenda_enabled == 1
    fun attendanceEnabled(): Boolean = attendance_qr_enabled == 1
}
