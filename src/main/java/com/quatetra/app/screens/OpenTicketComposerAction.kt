/*
 * Lets a callback that takes a Boolean serve where a plain no-argument click handler is expected.
 */
package com.quatetra.app.screens

/**
 * A no-argument action that always passes true to the callback.
 */
internal class OpenTicketComposerAction(
    private val openTicketComposer: (Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        openTicketComposer(true)
    }
}
