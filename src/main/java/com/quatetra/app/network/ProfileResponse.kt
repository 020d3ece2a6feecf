/*
 * Models a profile reply in which every field is nullable and defaults to null, so keys that are
 * absent from the reply stay null. The accessor methods below give callers non-null defaults or a
 * resolved role, so they do not each need their own null checks.
 */
package com.quatetra.app.network

data class ProfileResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val user: ProfileUser? = null,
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
    val can_enter_home: Boolean? = null,
    val active_role: String? = null,
    val permissions: ChoirPermissions? = null,
    val feature_flags: WorkspaceFeatureFlags? = null,
    val modules: WorkspaceModules? = null,
    val actions: WorkspaceActions? = null,
    val menu: List<WorkspaceMenuItem>? = null,
    val plan_status: String? = null,
    val plan: WorkspacePlan? = null,
    val needs_profile_demographics: Boolean? = null,
    val profile_demographics_completed: Boolean? = null,
) {
    fun item(): ProfileUser? = user
    fun activeChoirId(): Int? = active_choir_id
    /**
     * A missing count reads as 0, so callers cannot tell an absent value from a real zero.
     */
    fun choirsCount(): Int = choirs_count ?: 0
    /**
     * A trimmed non-blank active_role wins. A null or blank one, such as "  ", falls back to the
     * user's own effectiveRole(). If there is no user, the result is "".
     */
    fun effectiveRole(): String =
        active_role?.trim()
            ?.ifBlank { user?.effectiveRole().orEmpty() }
            ?: user?.effectiveRole().orEmpty()
}
