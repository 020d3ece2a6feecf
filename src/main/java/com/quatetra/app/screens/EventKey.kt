/*
 * Keys an event by its id, or by hashCode when id is null.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event

private object EventKey : (Event) -> Any {
    override fun invoke(event: Event): Any = event.id ?: event.hashCode()
}
