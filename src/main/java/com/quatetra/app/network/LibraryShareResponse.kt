/*
 * Reply to a share request; every field may be absent.
 */
package com.quatetra.app.network

data class LibraryShareResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val notifications_sent: Int? = null,
    val notification_skipped_reason: String? = null
)
