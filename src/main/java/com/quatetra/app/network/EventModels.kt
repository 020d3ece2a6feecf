/*
 * Merges the event lists a response may carry under eventos, events or data into one deduplicated
 * list. Events are matched by a key: the positive id, or else the lowercased descriptive fields
 * joined by a pipe.
 */
package com.quatetra.app.network

data class EventResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val eventos: List<Event>? = null,
    val events: List<Event>? = null,
    val data: List<Event>? = null,
    val message: String? = null
) {
    // Merges all event lists, keeping one entry per stable key (later entries win).
    fun items(): List<Event> {
        // Each entry keeps the position of its key's first occurrence, so id 5 seen in eventos and
        // then in data stays where eventos placed it.
        return listOfNotNull(eventos, events, data)
            .flatten()
            .associateBy { stableKey(it) }
            .values
            .toList()
    }
}

// Identity key: the positive id if present, otherwise the lowercased descriptive fields.
private fun stableKey(event: Event): String {
    return if (event.id != null && event.id > 0) {
        "id:${event.id}"
    } else {
        listOf(
            event.displayTitle(),
            event.starts_at.orEmpty(),
            event.fecha.orEmpty(),
            event.hora.orEmpty(),
            event.location.orEmpty(),
            event.lugar.orEmpty()
        ).joinToString("|").lowercase()
    }
}

/**
 * Attendance records use the same scheme; an id of 0 or below falls back to the user and timestamp
 * fields.
 */
internal fun stableKey(record: AttendanceRecord): String {
    return if (record.id != null && record.id > 0) {
        "id:${record.id}"
    } else {
        listOf(
            record.usuario_id?.toString().orEmpty(),
            record.display_name.orEmpty(),
            record.user_name.orEmpty(),
            record.created_at.orEmpty(),
            record.fecha_registro.orEmpty()
        ).joinToString("|").lowercase()
    }
}
