/*
 * Holds an event record whose fields come in paired Spanish and English names, all nullable, and
 * builds display strings by taking the first non-null field of each pair and falling back to fixed
 * Spanish text.
 */
package com.quatetra.app.network

data class Event(
    val id: Int? = null,
    val coro_id: Int? = null,
    val choir_id: Int? = null,
    val choir_name: String? = null,
    val titulo: String? = null,
    val title: String? = null,
    val descripcion: String? = null,
    val description: String? = null,
    val event_type: String? = null,
    val event_type_label: String? = null,
    val event_type_color: String? = null,
    val event_type_accent: String? = null,
    val fecha: String? = null,
    val date: String? = null,
    val hora: String? = null,
    val time: String? = null,
    val starts_at: String? = null,
    val ends_at: String? = null,
    val lugar: String? = null,
    val location: String? = null,
    val tipo_evento: String? = null,
    val type: String? = null,
    val estado: String? = null,
    val status: String? = null,
    val notes: String? = null,
    val attendance_status: AttendanceWindow? = null,
    val can_manage_attendance: Boolean? = null
) {
    fun displayTitle(): String = titulo ?: title ?: "Evento"

    fun displaySubtitle(): String {
        // starts_at wins; otherwise fecha and hora are joined by a space, and both null gives an
        // empty string.
        val datetime = starts_at ?: listOfNotNull(fecha, hora).joinToString(" ")
        // Blank parts are dropped before joining, so no choir name and no datetime yields "Sin
        // fecha".
        return listOfNotNull(
            choir_name?.takeIf { it.isNotBlank() },
            datetime.takeIf { it.isNotBlank() }
        ).joinToString(" - ").ifBlank { "Sin fecha" }
    }

    /**
     * Only notes is checked for blankness; the first non-null location and type are kept as they
     * are.
     */
    fun displayDetail(): String =
        listOfNotNull(
            lugar ?: location,
            event_type ?: tipo_evento ?: type,
            notes?.takeIf { it.isNotBlank() }
        ).joinToString(" - ").ifBlank { "Sin detalles" }

    /**
     * The attendance window label takes precedence over estado and then status, giving an empty
     * string when all are null.
     */
    fun displayStatus(): String = attendance_status?.label ?: estado ?: status ?: ""
}
