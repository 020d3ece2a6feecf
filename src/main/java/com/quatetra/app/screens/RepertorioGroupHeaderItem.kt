/*
 * Renders a collapsible group header as a lazy-list item, showing the section title and its number
 * of works.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RepertorioGroupHeaderItem(private val section: RepertorioGroupSection, private val collapsedKeys: MutableState<Set<String>>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // A header counts as expanded when its section's filterKey is absent from the shared
        // collapsed set. The toggle built here flips that membership in the same MutableState, and
        // reading that state here means a change recomposes the header.
        RepertorioGroupHeaderRow(
            title = section.title,
            count = section.works.size,
            expanded = section.filterKey !in collapsedKeys.value,
            onToggle = RepertorioGroupToggle(section, collapsedKeys),
        )
    }
}
