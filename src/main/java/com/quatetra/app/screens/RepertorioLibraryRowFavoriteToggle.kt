/*
 * Click handler that forwards the row item's assignment id to the favorite-toggle callback it was
 * given.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class RepertorioLibraryRowFavoriteToggle(private val onFavoriteToggle: (Int) -> Unit, private val item: RepertoireItem) : () -> Unit {
    override fun invoke() {
        onFavoriteToggle(item.assignmentId())
    }
}
