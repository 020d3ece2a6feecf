/*
 * Groups workspace data: choir_id, coro_id, repertoires, items, filters and capabilities, each
 * nullable and null by default.
 */
package com.quatetra.app.network

data class RepertoireWorkspaceData(
    val choir_id: Int? = null,
    val coro_id: Int? = null,
    val repertoires: List<ChoirRepertoireItem>? = null,
    val items: List<RepertoireItem>? = null,
    val filters: RepertoireFilters? = null,
    val capabilities: RepertoireCapabilities? = null
)
