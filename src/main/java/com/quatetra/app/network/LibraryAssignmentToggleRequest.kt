/*
 * Carries one score id with per-choir assignment entries; send_notification defaults to true.
 */
package com.quatetra.app.network

data class LibraryAssignmentToggleRequest(
    val score_id: Int,
    val assignments: List<LibraryAssignmentEntry>,
    val send_notification: Boolean = true,
    val notify_choirs: Boolean? = null
)
