/*
 * Holds one team member record with nullable fields and derives display values from it. Each label
 * method trims its source fields and falls through alternatives while blank, ending at fixed text
 * or a caller-given fallback, so no method returns null. Role text comes from localizedRoleLabel.
 */
package com.quatetra.app.network

import com.quatetra.app.ui.localizedRoleLabel

data class TeamMember(
    val id: Int? = null,
    val user_id: Int? = null,
    val membership_id: Int? = null,
    val choir_member_id: Int? = null,
    val name: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val surname: String? = null,
    val display_name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val role_in_choir: String? = null,
    val role_label: String? = null,
    val birth_date: String? = null,
    val removable: Boolean? = null,
    val voice: TeamVoice? = null
) {
    fun nameLabel(): String {
        // Only display_name is read, so a null or blank display_name gives "Integrante" even when
        // name is set.
        return display_name?.trim().orEmpty().ifBlank { "Integrante" }
    }

    fun firstNameLabel(fallback: String): String {
        // For example, first_name "  " and name "Ana" yield "Ana"; fallback applies only when all
        // three are blank.
        return first_name?.trim().orEmpty()
            .ifBlank { name?.trim().orEmpty() }
            .ifBlank { display_name?.trim().orEmpty() }
            .ifBlank { fallback }
    }

    fun lastNameLabel(fallback: String): String {
        // Unlike firstNameLabel, display_name is never consulted here.
        return last_name?.trim().orEmpty()
            .ifBlank { surname?.trim().orEmpty() }
            .ifBlank { fallback }
    }

    // Positive user id, falling back to id; 0 when neither is usable.
    fun stableUserId(): Int {
        return user_id?.takeIf { it > 0 } ?: id?.takeIf { it > 0 } ?: 0
    }

    // Positive membership id, falling back to choir_member_id; 0 when neither is usable.
    fun stableMembershipId(): Int {
        return membership_id?.takeIf { it > 0 } ?: choir_member_id?.takeIf { it > 0 } ?: 0
    }

    fun birthDateRaw(): String {
        return birth_date?.trim().orEmpty()
    }

    fun canBeRemoved(): Boolean {
        // A null removable counts as false.
        return removable == true
    }

    fun roleLabel(): String {
        return localizedRoleLabel(role_label, role_in_choir, role)
    }

    fun voiceLabel(): String {
        // The abbreviation wins over the full name; "-" when voice is null or both are blank.
        return voice?.abbreviation?.trim().orEmpty()
            .ifBlank { voice?.name?.trim().orEmpty() }
            .ifBlank { "-" }
    }
}
