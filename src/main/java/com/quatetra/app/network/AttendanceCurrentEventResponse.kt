/*
 * Holds the current attendance event reply, with every field nullable and defaulting to null.
 */
package com.quatetra.app.network

data class AttendanceCurrentEventResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val has_current_event: Boolean? = null,
    val choir_id: Int? = null,
    val feature: String? = null,
    val plan_status: String? = null,
    val event: Event? = null,
) {
    /**
     * Scanning is allowed only when status is ready; case and surrounding whitespace are ignored,
     * and a null status gives false.
     */
    fun canScanNow(): Boolean = status?.trim()?.lowercase() == "ready"
}
