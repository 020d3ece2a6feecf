/*
 * Describes one repertoire entry and derives its filter key.
 */
package com.quatetra.app.network

data class ChoirRepertoireItem(
    val id: Int? = null,
    val name: String? = null,
    val choir_id: Int? = null,
    val coro_id: Int? = null,
    val choir_name: String? = null,
    val partitura_count: Int? = null,
    val is_active: Boolean? = null,
    val is_unassigned: Boolean? = null,
    val filter_key: String? = null,
    val can_manage_visibility: Boolean? = null,
) {
    /**
     * A given filter_key wins; else id 7 gives "rep-7", and a null or non-positive id gives
     * "none".
     */
    fun stableFilterKey(): String = filter_key ?: if ((id ?: 0) > 0) "rep-$id" else "none"
}
