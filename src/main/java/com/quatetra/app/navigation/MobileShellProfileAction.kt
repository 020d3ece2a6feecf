/*
 * Selects the profile destination through the given callback every time it is invoked.
 */
package com.quatetra.app.navigation

internal class MobileShellProfileAction(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDestinationSelected(AppDestination.Profile)
    }
}
