/*
 * Two nullable flags; each check treats null or false as disabled.
 */
package com.quatetra.app.network

data class WorkspaceFeatureFlags(
        val agenda: Boolean? = null,
        val attendance_qr: Boolean? = null
) {
    fun agendaEnabled(): Boolean = agenda == true
    fun attendanceEnabled(): Boolean = attendance_qr == true
}
