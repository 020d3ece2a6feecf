/*
 * Calls the supplied selection callback with AppDestination.Choirs on every invocation.
 */
package com.quatetra.app.navigation

private class SelectChoirs1(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Choirs)
}
