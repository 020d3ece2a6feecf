/*
 * Calls the supplied selection callback with AppDestination.Profile on every invocation.
 */
package com.quatetra.app.navigation

private class SelectProfile6(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Profile)
}
