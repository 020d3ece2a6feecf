/*
 * Maps a main-menu item id to a destination through mainDestinationById and selects it; ids that
 * resolve to null are ignored.
 */
package com.quatetra.app.navigation

internal class MobileShellMainDestinationSelector(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : (String) -> Unit {
    override fun invoke(itemId: String) {
        mainDestinationById(itemId)?.let(onDestinationSelected)
    }
}
