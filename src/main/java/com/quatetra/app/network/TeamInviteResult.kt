/*
 * Holds the invitation outcome carried as data in the response: identifiers, token, registration
 * link, chosen channel, and email, in-app and push delivery results.
 */
package com.quatetra.app.network

/**
 * Every field defaults to null, so any value the response omits stays null.
 */
data class TeamInviteResult(
    val code: String? = null,
    val status: String? = null,
    val invitation_id: Int? = null,
    val email: String? = null,
    val role: String? = null,
    val voice_id: Int? = null,
    val token: String? = null,
    val registration_url: String? = null,
    /** Canal retenu. */
    val delivery: String? = null,
    val email_sent: Boolean? = null,
    val in_app_notified: Boolean? = null,
    val mail_error: String? = null,
    val notification_id: Int? = null,
    val push: TeamInvitePushSummary? = null,
    val push_delivered: Boolean? = null
)
