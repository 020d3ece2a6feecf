/*
 * Gives a list key: the event id, or its hashCode when id is null.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event

internal object AgendaScreenEventKey : (Event) -> Any {
    override fun invoke(event: Event): Any = event.id ?: event.hashCode()
}
