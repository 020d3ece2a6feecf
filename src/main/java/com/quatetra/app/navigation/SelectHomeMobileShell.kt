/*
 * Calls the supplied selection callback with AppDestination.Home on every invocation.
 */
package com.quatetra.app.navigation

private class SelectHomeMobileShell(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Home)
}
