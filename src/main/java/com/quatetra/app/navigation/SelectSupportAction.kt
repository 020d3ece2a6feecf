/*
 * Calls the supplied selection callback with AppDestination.Support on every invocation.
 */
package com.quatetra.app.navigation

internal class SelectSupportAction(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Support)
}
