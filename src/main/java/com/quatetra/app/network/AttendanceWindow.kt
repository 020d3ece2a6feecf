/*
 * Carries an attendance window's label, active and closed flags, and closing time as text.
 */
package com.quatetra.app.network

data class AttendanceWindow(
    val label: String? = null,
    val is_active: Boolean? = null,
    val is_closed: Boolean? = null,
    val closes_at: String? = null
)
