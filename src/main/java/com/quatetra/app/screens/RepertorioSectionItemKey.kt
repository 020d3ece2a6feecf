package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.stableKey

// Lazy-list key for an item within a group section: "<filterKey>-<stableKey>".
internal class RepertorioSectionItemKey(private val sec: RepertorioGroupSection) : Function1<RepertoireItem, Any> {
    /**
     * Prefixing the section's filterKey keeps keys distinct when one item appears in several
     * sections, since lazy-list keys must be unique. For example, "audio" and "42" give
     * "audio-42".
     */
    override fun invoke(item: RepertoireItem): Any =
        "${sec.filterKey}-${item.stableKey()}"
}
