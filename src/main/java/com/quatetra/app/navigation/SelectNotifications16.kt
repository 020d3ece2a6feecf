/*
 * Calls the supplied selection callback with AppDestination.Notifications each time it is invoked.
 */
package com.quatetra.app.navigation

private class SelectNotifications16(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Notifications)
}
