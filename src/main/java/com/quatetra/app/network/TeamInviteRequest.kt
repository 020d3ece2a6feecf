/*
 * Request body that invites an email address to a choir with a role.
 */
package com.quatetra.app.network

data class TeamInviteRequest(
    val email: String,
    val choir_id: Int,
    val role: String,
    val voice_id: Int? = null,
    val delivery: String? = null
)
