/*
 * Turns a per-event content-type function into an index lookup over items.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event

internal fun agendaEventContentTypeAt(
    contentType: (Event) -> Any?,
    items: List<Event>
): (Int) -> Any? = { index ->
    contentType(items[index])
}
