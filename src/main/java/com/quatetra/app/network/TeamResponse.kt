package com.quatetra.app.network

import com.google.gson.annotations.JsonAdapter

/**
 * Team context of the active choir: members, open invitations, the choir's voices and what the
 * user may do with the team. Every field defaults to null.
 */
data class TeamResponse(
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val success: Boolean? = null,
    val message: String? = null,
    val members: List<TeamMember>? = null,
    val invitations: List<TeamInvitation>? = null,
    val voice_options: List<ChoirInviteVoiceOption>? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val can_manage_team: Boolean? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val can_invite_members: Boolean? = null,
)
