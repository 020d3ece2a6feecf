/*
 * Callable object that passes its item's id to onSelected on each invoke.
 */
package com.quatetra.app.ui.components

internal class MfBottomNavSelectAction(
    private val item: MfBottomNavItem,
    private val onSelected: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
    }
}
