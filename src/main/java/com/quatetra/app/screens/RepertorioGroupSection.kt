/*
 * Holds one repertoire group: its filter key, title, works and expand-toggle flag.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal data class RepertorioGroupSection(
    val filterKey: String,
    val title: String,
    val works: List<RepertoireItem>,
    val showExpandToggle: Boolean,
)
