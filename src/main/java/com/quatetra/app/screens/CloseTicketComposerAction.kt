/*
 * Closes the ticket composer by calling the supplied callback with false.
 */
package com.quatetra.app.screens

internal class CloseTicketComposerAction(
    private val openTicketComposer: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        openTicketComposer(false)
    }
}
