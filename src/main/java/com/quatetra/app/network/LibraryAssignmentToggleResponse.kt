/*
 * Reply to toggling a library assignment; every field is nullable and defaults to null, so any may
 * be missing.
 */
package com.quatetra.app.network

data class LibraryAssignmentToggleResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val assignment: LibraryAssignmentToggleAssignmentDto? = null,
    val assignments: List<LibraryAssignmentToggleAssignmentDto>? = null,
    val warnings: List<String>? = null,
    val notifications_sent: Int? = null,
    val notification_skipped_reason: String? = null,
)
