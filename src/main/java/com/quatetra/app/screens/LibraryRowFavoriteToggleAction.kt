/*
 * Click handler that toggles a favorite by passing the item's assignment id, not the score id, to
 * the caller.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.RepertoireItem

internal class LibraryRowFavoriteToggleAction(
    private val onFavoriteToggle: (Int) -> Unit,
    private val item: RepertoireItem,
) : () -> Unit {
    override fun invoke() {
        onFavoriteToggle(item.assignmentId())
    }
}
