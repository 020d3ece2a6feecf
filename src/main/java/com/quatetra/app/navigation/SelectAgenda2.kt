/*
 * Calls the supplied selection callback with AppDestination.Agenda on every invocation.
 */
package com.quatetra.app.navigation

private class SelectAgenda2(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Agenda)
}
