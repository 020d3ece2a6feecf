/*
 * Models a login reply in which every field defaults to null, so any key may be missing. Its
 * helpers reconcile fields that overlap: the success flag with the status string, access_token
 * with token, and choirs_count with the list size. A top-level function turns a photo reference
 * into an absolute https URL or an empty string.
 */
package com.quatetra.app.network

data class LoginResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val token: String? = null,
    val token_type: String? = null,
    val access_token: String? = null,
    val expires_in: Int? = null,
    val expires_at: String? = null,
    val message: String? = null,
    val error: String? = null,
    val user: User? = null,
    val active_choir_id: Int? = null,
    val active_choir: Choir? = null,
    val choirs: List<Choir>? = null,
    val choirs_count: Int? = null,
    val entry_mode: String? = null,
    val requires_onboarding: Boolean? = null,
    val requires_choir_selection: Boolean? = null,
    val needs_onboarding: Boolean? = null,
    val has_choirs: Boolean? = null,
    val post_login_destination: String? = null,
    val post_login_reason: String? = null,
    val can_enter_home: Boolean? = null,
    val permissions: ChoirPermissions? = null,
    val feature_flags: WorkspaceFeatureFlags? = null,
    val modules: WorkspaceModules? = null,
    val actions: WorkspaceActions? = null,
    val menu: List<WorkspaceMenuItem>? = null,
    val plan_status: String? = null,
    val plan: WorkspacePlan? = null
) {
    /**
     * Either signal is enough, and the status match ignores case. A null status compares as false
     * rather than throwing.
     */
    fun isSuccessful(): Boolean = success == true || status.equals("success", ignoreCase = true)

    // Prefers the trimmed access_token, falling back to the trimmed legacy token.
    fun authToken(): String {
        val accessToken = access_token?.trim().orEmpty()
        // For example, access_token "  " with token " abc " yields "abc". When both are missing,
        // the result is "".
        return accessToken.ifBlank { token?.trim().orEmpty() }
    }

    fun authUser(): User? = user

    fun activeChoirId(): Int? = active_choir_id

    /**
     * An explicit count wins over the list size. A null count with three choirs gives 3, and both
     * null gives 0.
     */
    fun choirsCount(): Int = choirs_count ?: choirs?.size ?: 0
}

// Absolute http(s) URIs pass through, local content/file URIs are dropped,
// and relative paths are resolved against the app host.
internal fun normalizeRemotePhotoUri(candidate: String?): String {
    val value = candidate?.trim().orEmpty()
    if (value.isBlank()) return ""
    if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        return value
    }
    if (value.startsWith("content://", ignoreCase = true) || value.startsWith("file://", ignoreCase = true)) {
        return ""
    }
    // "/img/a.png" keeps its slash as the separator, while "img/a.png" gets one added below. Both
    // produce the same URL.
    if (value.startsWith("/")) {
        return "https://choirapp.example$value"
    }
    return "https://choirapp.example/${value.trimStart('/')}"
}
