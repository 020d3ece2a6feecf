package com.quatetra.app.screens

import com.quatetra.app.network.Event

// Default content type for agenda event items: none.
internal val agendaEventNullContentType: (Event) -> Any?
        get() = { null }
