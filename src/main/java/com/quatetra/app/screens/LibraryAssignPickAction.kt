/*
 * Click action that passes its repertoire item's id, possibly null, to the selection callback.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirRepertoireItem

internal class LibraryAssignPickAction(
    private val onRepertoireSelected: (Int?) -> Unit,
    private val item: ChoirRepertoireItem,
) : () -> Unit {
    override fun invoke() {
        onRepertoireSelected(item.id)
    }
}
