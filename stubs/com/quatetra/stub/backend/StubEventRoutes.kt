// Stand-in for the app's REST backend, which can't be had here: creating and editing the events of
// a choir's agenda (api/agenda/event-create.php, api/agenda/event-update.php), for its directors
// and assistants on a plan with the agenda. The events land in the store that events.php lists.
package com.quatetra.stub.backend

import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val EVENT_MOMENT_FORMATS = listOf(
    STUB_TIME,
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
    DateTimeFormatter.ISO_LOCAL_DATE_TIME,
)

/** How long before the start the attendance of a new event opens. */
private val ATTENDANCE_LEAD: Duration = Duration.ofMinutes(30)

/** An event without an end lasts this long. */
private val DEFAULT_EVENT_LENGTH: Duration = Duration.ofHours(2)

private fun parseMoment(raw: String?): LocalDateTime? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null
    return EVENT_MOMENT_FORMATS.firstNotNullOfOrNull { runCatching { LocalDateTime.parse(value, it) }.getOrNull() }
}

/** The fields both routes take: title, type, start, end (start + 2 h when missing), place, notes. */
private class EventFields(body: JsonObject) {
    val title: String = body.str("title")?.trim().orEmpty()
        .ifEmpty { throw StubError(422, "El evento necesita un título.", "missing_title") }
    val type: String = body.str("event_type")?.trim()?.lowercase().orEmpty()
        .ifEmpty { throw StubError(422, "Elegí el tipo de evento.", "missing_event_type") }
    val startsAt: LocalDateTime = parseMoment(body.str("starts_at"))
        ?: throw StubError(422, "La fecha y hora de inicio no son válidas.", "invalid_starts_at")
    val endsAt: LocalDateTime = body.str("ends_at")?.takeIf { it.isNotBlank() }
        ?.let { parseMoment(it) ?: throw StubError(422, "La hora de fin no es válida.", "invalid_ends_at") }
        ?: startsAt.plus(DEFAULT_EVENT_LENGTH)
    val location: String = body.str("location")?.trim().orEmpty()
    val notes: String? = body.str("notes")?.trim()?.takeIf { it.isNotEmpty() }

    init {
        if (endsAt.isBefore(startsAt)) {
            throw StubError(422, "El evento no puede terminar antes de empezar.", "ends_before_start")
        }
    }
}

internal fun StubRouter.eventRoutes() {
    post("api/agenda/event-create.php") { call ->
        val body = call.json
        val choirId = body.int("choir_id", "coro_id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta el coro.", "missing_choir_id")
        val member = store.requireMember(call.user, choirId)
        store.requireFeature(choirId, "agenda", "La agenda")
        if (!isManager(member.role)) throw StubError.forbiddenRole("crear eventos")
        val fields = EventFields(body)
        val event = StubEvent(
            id = store.newId(),
            choirId = choirId,
            title = fields.title,
            type = fields.type,
            startsAt = fields.startsAt,
            endsAt = fields.endsAt,
            location = fields.location,
            notes = fields.notes,
            attendanceOpensAt = fields.startsAt.minus(ATTENDANCE_LEAD),
            attendanceClosesAt = fields.endsAt,
        )
        store.events[event.id] = event
        // The notice of the new event goes to the rest of the choir's inbox.
        val notify = body.bool("notify_members") ?: true
        val showAsNotice = body.bool("show_as_notice") ?: true
        val notified = if (notify || showAsNotice) {
            val choir = store.choirs.getValue(choirId)
            store.notify(
                store.newNotification(
                    "event_notice",
                    "Nuevo evento: ${event.title}",
                    "${event.title}, el ${event.startsAt.format(STUB_DATE)} a las ${event.startsAt.format(STUB_HOUR)}" +
                        (if (event.location.isNotEmpty()) " en ${event.location}." else "."),
                    choir,
                    call.user.id,
                ),
                store.membersOf(choirId).map { it.userId } - call.user.id,
            )
        } else {
            0
        }
        ok(
            json(
                "success" to true,
                "message" to "Evento creado.",
                "event_id" to event.id,
                "notified" to notified,
                "event" to store.eventJson(event, member.role),
            ),
        )
    }

    post("api/agenda/event-update.php") { call ->
        val body = call.json
        val eventId = body.int("event_id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta el evento.", "missing_event_id")
        val event = store.events[eventId] ?: throw StubError.notFound("ese evento")
        val member = store.requireMember(call.user, event.choirId)
        store.requireFeature(event.choirId, "agenda", "La agenda")
        if (!isManager(member.role)) throw StubError.forbiddenRole("editar eventos")
        val fields = EventFields(body)
        // The attendance window keeps its distance to the start and the end of the event.
        val opensBefore = Duration.between(event.attendanceOpensAt, event.startsAt)
        val closesAfter = Duration.between(event.endsAt, event.attendanceClosesAt)
        event.title = fields.title
        event.type = fields.type
        event.startsAt = fields.startsAt
        event.endsAt = fields.endsAt
        event.location = fields.location
        event.notes = fields.notes
        event.attendanceOpensAt = fields.startsAt.minus(opensBefore)
        event.attendanceClosesAt = fields.endsAt.plus(closesAfter)
        ok(
            json(
                "success" to true,
                "message" to "Evento actualizado.",
                "event_id" to event.id,
                "event" to store.eventJson(event, member.role),
            ),
        )
    }
}
