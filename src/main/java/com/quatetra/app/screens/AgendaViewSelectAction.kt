/*
 * Builds a no-argument callback that passes a fixed view to onSelectedView.
 */
package com.quatetra.app.screens

internal fun agendaViewSelectAction(
    onSelectedView: (AgendaView) -> Unit,
    view: AgendaView
): () -> Unit = {
    onSelectedView(view)
}
