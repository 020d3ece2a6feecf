/*
 * Chooses the lazy-list key: the item's id, or its hashCode when the id is null.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal object AudioScreenItemKey : (RepertoireItem) -> Any {
    override fun invoke(item: RepertoireItem): Any {
        return item.id ?: item.hashCode()
    }
}
