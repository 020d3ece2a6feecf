/*
 * Describes the user's purchase context: the active choir, their role and whether purchases can be
 * managed.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Both can_manage_purchases and unavailable_reason are nullable, so callers must handle null as
 * well as true or false.
 */
data class AndroidUpgradeContextResponse(
    @SerializedName("active_choir_id") val active_choir_id: Int? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("can_manage_purchases") val can_manage_purchases: Boolean? = null,
    @SerializedName("unavailable_reason") val unavailable_reason: String? = null,
)
