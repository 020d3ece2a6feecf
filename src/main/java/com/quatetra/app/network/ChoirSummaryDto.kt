/*
 * Holds a choir summary whose fields may be missing, and returns defaults: id 0 and name "Coro".
 */
package com.quatetra.app.network

data class ChoirSummaryDto(
    val id: Int? = null,
    val name: String? = null,
    val logo_url: String? = null,
) {
    fun resolvedId(): Int = id ?: 0

    /**
     * Trimming runs before the blank check, so a name of only spaces also becomes "Coro".
     */
    fun resolvedName(): String = name?.trim().orEmpty().ifBlank { "Coro" }

    fun resolvedLogoUrl(): String? = normalizeQuatetraImageUrl(logo_url)
}
