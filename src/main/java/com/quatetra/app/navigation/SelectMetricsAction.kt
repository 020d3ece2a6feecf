/*
 * Calls the supplied selection callback with AppDestination.Metrics on every invocation.
 */
package com.quatetra.app.navigation

internal class SelectMetricsAction(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Metrics)
}
