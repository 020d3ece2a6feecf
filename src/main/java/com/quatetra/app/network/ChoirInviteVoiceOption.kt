/*
 * Describes one voice option for a choir invitation and builds a display label from its trimmed
 * abbreviation and name.
 */
package com.quatetra.app.network

import com.google.gson.annotations.JsonAdapter

data class ChoirInviteVoiceOption(
    val id: Int? = null,
    val choir_id: Int? = null,
    val name: String? = null,
    val abbreviation: String? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val is_default: Boolean? = null,
    val sort_order: Int? = null,
) {
    /**
     * A null id maps to 0.
     */
    fun stableId(): Int = id ?: 0

    fun label(): String {
        val abbr = abbreviation?.trim().orEmpty()
        val full = name?.trim().orEmpty()
        return when {
            // For example, abbreviation "S" and name "Soprano" give "S · Soprano"; if both are
            // blank, the label is "Voz".
            abbr.isNotBlank() && full.isNotBlank() -> "$abbr · $full"
            abbr.isNotBlank() -> abbr
            full.isNotBlank() -> full
            else -> "Voz"
        }
    }
}
