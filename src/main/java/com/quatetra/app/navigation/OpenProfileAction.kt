/*
 * Wraps a destination callback as a no-argument () -> Unit that is fixed to
 * AppDestination.Profile.
 */
package com.quatetra.app.navigation

/**
 * Each call sends Profile to the callback it was given.
 */
internal class OpenProfileAction(
    private val onDestinationSelected: (AppDestination) -> Unit,
) : () -> Unit {
    override fun invoke() = onDestinationSelected(AppDestination.Profile)
}
