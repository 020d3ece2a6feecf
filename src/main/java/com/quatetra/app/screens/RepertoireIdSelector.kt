/*
 * Picks an item's id, falling back to its hashCode when the id is null.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal object RepertoireIdSelector : (RepertoireItem) -> Any {
    override fun invoke(item: RepertoireItem): Any = item.id ?: item.hashCode()
}
