/*
 * Calls the supplied selection callback with AppDestination.Plans on every invocation.
 */
package com.quatetra.app.navigation

private class SelectPlans11(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Plans)
}
