package com.quatetra.app.navigation

/**
 * Each call sends Metrics to the callback it was given.
 */
internal class SelectMetrics18(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Metrics)
}
