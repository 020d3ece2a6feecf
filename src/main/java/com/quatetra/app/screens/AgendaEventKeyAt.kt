/*
 * Turns a per-event key function into an index lookup over items.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.Event

internal fun agendaEventKeyAt(
    key: (Event) -> Any,
    items: List<Event>
): (Int) -> Any = { index ->
    key(items[index])
}
