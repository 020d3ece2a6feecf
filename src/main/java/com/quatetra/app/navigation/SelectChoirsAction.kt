/*
 * Calls the supplied selection callback with AppDestination.Choirs on every invocation.
 */
package com.quatetra.app.navigation

internal class SelectChoirsAction(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Choirs)
}
