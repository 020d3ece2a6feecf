/*
 * Models a server reply about the user's choirs and what to show after login, with every field
 * nullable so absent keys stay null. items() gathers choirs from three parallel list fields and
 * folds repeats by id through mergeWith. choirsCount falls back to that merged list when no count
 * is sent. Each effective* check ORs an explicit flag with matching destination or entry-mode
 * strings, so any single signal is enough.
 */
package com.quatetra.app.network

data class ChoirResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val choirs: List<Choir>? = null,
    val coros: List<Choir>? = null,
    val data: List<Choir>? = null,
    val active_choir_id: Int? = null,
    val active_choir: Choir? = null,
    val choirs_count: Int? = null,
    val entry_mode: String? = null,
    val requires_onboarding: Boolean? = null,
    val requires_choir_selection: Boolean? = null,
    val needs_onboarding: Boolean? = null,
    val has_choirs: Boolean? = null,
    val post_login_destination: String? = null,
    val post_login_reason: String? = null,
    val permissions: ChoirPermissions? = null,
    val feature_flags: WorkspaceFeatureFlags? = null,
    val modules: WorkspaceModules? = null,
    val actions: WorkspaceActions? = null,
    val menu: List<WorkspaceMenuItem>? = null,
    val plan_status: String? = null,
    val plan: WorkspacePlan? = null,
    val can_enter_home: Boolean? = null,
    val needs_profile_demographics: Boolean? = null,
    val profile_demographics_completed: Boolean? = null,
    val message: String? = null
) {
    // Combines all choir lists, dropping invalid ids and merging duplicates in first-seen order.
    fun items(): List<Choir> {
        // Lists join in the order choirs, coros, data, which fixes first positions and overlay
        // order; entries whose resolvedId is zero or negative are dropped.
        val raw = listOfNotNull(choirs, coros, data)
            .flatten()
            .filter { it.resolvedId() > 0 }

        // A LinkedHashMap keeps each id at its first position even when later duplicates replace
        // the value.
        val dedup = linkedMapOf<Int, Choir>()
        raw.forEach { choir ->
            val id = choir.resolvedId()
            val prev = dedup[id]
            // Example: id 5 named "A" in choirs, then id 5 with a blank name and role "admin" in
            // data, gives name "A" and role "admin".
            dedup[id] = if (prev == null) choir else prev.mergeWith(choir)
        }

        return dedup.values.toList()
    }

    fun activeChoirId(): Int? {
        return active_choir_id
    }

    fun choirsCount(): Int {
        // A sent count, even 0, wins over the list size; only null falls back.
        return choirs_count ?: items().size
    }

    fun effectiveNeedsOnboarding(): Boolean {
        // equals on a null string returns false, so missing strings never trigger a step.
        return needs_onboarding == true ||
            requires_onboarding == true ||
            post_login_destination.equals("onboarding", ignoreCase = true) ||
            entry_mode.equals("onboarding", ignoreCase = true)
    }

    fun effectiveRequiresChoirSelection(): Boolean {
        return requires_choir_selection == true ||
            post_login_destination.equals("select_choir", ignoreCase = true) ||
            entry_mode.equals("selector", ignoreCase = true)
    }

    fun effectiveNeedsProfileDemographics(): Boolean {
        return needs_profile_demographics == true ||
            post_login_destination.equals("complete_profile", ignoreCase = true)
    }
}

/**
 * Fields of other win when non-null, and string fields also need to be non-blank; otherwise this
 * value stays, and fields not listed are kept from this.
 */
internal fun Choir.mergeWith(other: Choir): Choir {
    return copy(
        id = other.id ?: this.id,
        user_id = other.user_id ?: this.user_id,
        choir_id = other.choir_id ?: this.choir_id,
        coro_id = other.coro_id ?: this.coro_id,
        name = other.name?.takeIf { it.isNotBlank() } ?: this.name,
        logo = other.logo?.takeIf { it.isNotBlank() } ?: this.logo,
        logo_url = other.logo_url?.takeIf { it.isNotBlank() } ?: this.logo_url,
        created_at = other.created_at ?: this.created_at,
        membership_created_at = other.membership_created_at ?: this.membership_created_at,
        role = other.role?.takeIf { it.isNotBlank() } ?: this.role,
        role_label = other.role_label?.takeIf { it.isNotBlank() } ?: this.role_label,
        permissions = other.permissions ?: this.permissions,
        is_active = other.is_active ?: this.is_active,
    )
}
