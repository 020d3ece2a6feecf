/*
 * Wraps an invitation response whose success flag is read through FlexibleBooleanAdapter.
 */
package com.quatetra.app.network

import com.google.gson.annotations.JsonAdapter

data class ChoirInviteResponse(
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val invitation: InvitationDto? = null,
    val data: InvitationDto? = null,
) {
    /**
     * Returns invitation when present, otherwise data.
     */
    fun item(): InvitationDto? = invitation ?: data
}
