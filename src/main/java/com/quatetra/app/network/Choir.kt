/*
 * Holds one choir membership record with every field nullable, and derives display values from it:
 * a choir id, the membership row id, a logo URL and a localized role label.
 */
package com.quatetra.app.network

import com.quatetra.app.ui.localizedRoleLabel

data class Choir(
    val id: Int? = null,
    val user_id: Int? = null,
    val choir_id: Int? = null,
    val coro_id: Int? = null,
    val name: String? = null,
    val logo: String? = null,
    val logo_url: String? = null,
    val created_at: String? = null,
    val membership_created_at: String? = null,
    val role: String? = null,
    val role_label: String? = null,
    val permissions: ChoirPermissions? = null,
    val is_active: Boolean? = null,
) {
    /**
     * Prefers choir_id, then coro_id, then id, and returns 0 when all three are null; for example,
     * only id=7 set gives 7.
     */
    fun resolvedId(): Int = choir_id ?: coro_id ?: (id ?: 0)
    fun membershipId(): Int = id ?: 0

    // Absolute http(s) URLs pass through, local content/file URIs are dropped, relative paths get the server host.
    fun resolvedLogoUrl(): String {
        // logo_url wins unless it is blank after trimming, in which case logo is used; for
        // example, logo_url="  " and logo="img/a.png" yields img/a.png, which falls to the else
        // branch.
        val raw = logo_url?.trim().orEmpty().ifBlank { logo?.trim().orEmpty() }
        if (raw.isBlank()) return ""
        return when {
            raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true) -> raw
            raw.startsWith("content://", ignoreCase = true) || raw.startsWith("file://", ignoreCase = true) -> ""
            raw.startsWith("/") -> "https://choirhub.example$raw"
            else -> "https://choirhub.example/${raw.trimStart('/')}"
        }
    }
    fun resolvedRoleLabel(): String = localizedRoleLabel(role_label, role)
}
