package com.quatetra.app.network

/**
 * Every field defaults to null; invitation_id and notification_id also appear inside data.
 */
data class TeamInviteResponse(
    val success: Boolean? = null,
    val code: String? = null,
    val message: String? = null,
    val invitation_id: Int? = null,
    /** Notification in-app créée au niveau racine. */
    val notification_id: Int? = null,
    val data: TeamInviteResult? = null
)
