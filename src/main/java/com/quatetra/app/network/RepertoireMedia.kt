/*
 * Carries one repertoire media entry with all-nullable fields and derives display text and URL by
 * fallback.
 */
package com.quatetra.app.network

data class RepertoireMedia(
    val id: Int? = null,
    val voice_name: String? = null,
    val media_type: String? = null,
    val file_path: String? = null,
    val absolute_url: String? = null,
    val label: String? = null,
    val type: String? = null
) {
    /**
     * Label wins, then voice_name, then an empty string.
     */
    fun displayLabel(): String = label ?: voice_name.orEmpty()

    /**
     * Prefers absolute_url over file_path, never returning null.
     */
    fun displayUrl(): String = absolute_url ?: file_path.orEmpty()
}
