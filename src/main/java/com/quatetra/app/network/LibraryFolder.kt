/*
 * Models a library folder whose name and works may each arrive under either of two fields.
 */
package com.quatetra.app.network

data class LibraryFolder(
    val id: Int? = null,
    val nombre: String? = null,
    val name: String? = null,
    val obras: List<RepertoireItem>? = null,
    val items: List<RepertoireItem>? = null
) {
    /**
     * Checks nombre first, then name, else returns an empty string.
     */
    fun displayName(): String = nombre ?: name ?: ""

    /**
     * Only falls back to items when obras is null.
     */
    fun works(): List<RepertoireItem> =
        obras ?: items ?: emptyList()
}
