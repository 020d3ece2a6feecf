// Stand-in for the app's REST backend, which can't be had here: events (api/agenda/*) and
// attendance (api/attendance/*), with the attendance window of each event computed from the clock.
package com.quatetra.stub.backend

internal fun StubRouter.agendaRoutes() {
    fun findEvent(call: StubCall, eventId: Int): Pair<StubEvent, StubMembership> {
        val event = store.events[eventId] ?: throw StubError.notFound("ese evento")
        val member = store.requireMember(call.user, event.choirId)
        return event to member
    }

    get("api/agenda/events.php") { call ->
        val choirId = call.requireQueryInt("choir_id")
        val member = store.requireMember(call.user, choirId)
        store.requireFeature(choirId, "agenda", "La agenda")
        val now = store.now()
        val list = store.events.values.filter { it.choirId == choirId }
            .sortedBy { it.startsAt }
            .map { store.eventJson(it, member.role, now) }
        ok(json("success" to true, "events" to list))
    }

    get("api/agenda/attendance.php") { call ->
        val (event, member) = findEvent(call, call.requireQueryInt("event_id"))
        store.requireFeature(event.choirId, "attendance_qr", "La asistencia")
        val now = store.now()
        // Managers see the whole choir; everyone else sees their own row.
        val rows = if (isManager(member.role)) store.attendeesOf(event) else store.attendeesOf(event).filter { it.userId == member.userId }
        ok(
            json(
                "success" to true,
                "attendance" to rows.map { store.attendanceRecordJson(event, it, now) },
                "summary" to store.attendanceSummaryJson(event, rows, now),
            ),
        )
    }

    post("api/agenda/attendance.php") { call ->
        val body = call.json
        val eventId = body.int("event_id", "eventId")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta el evento.", "missing_event_id")
        val attendeeId = body.int("attendee_id", "attendeeId", "user_id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta la persona.", "missing_attendee_id")
        val (event, member) = findEvent(call, eventId)
        store.requireFeature(event.choirId, "attendance_qr", "La asistencia")
        if (!isManager(member.role)) throw StubError.forbiddenRole("marcar asistencia")
        val attendee = store.attendeesOf(event).firstOrNull { it.userId == attendeeId }
            ?: throw StubError(422, "Esa persona no forma parte del coro de este evento.", "attendee_not_member")
        val now = store.now()
        if (now.isBefore(event.attendanceOpensAt)) {
            throw StubError(409, "La asistencia de este evento todavía no abrió.", "attendance_not_open")
        }
        val name = store.users.getValue(attendeeId).displayName
        val existing = store.attendanceOf(event.id, attendeeId)
        val message = if (existing?.present == true) {
            "$name ya tenía la asistencia registrada."
        } else {
            if (existing != null) {
                existing.present = true
                existing.source = "manual"
                existing.markedAt = now
                existing.markedByUserId = member.userId
            } else {
                store.attendance += StubAttendance(event.id, attendeeId, true, "manual", now, member.userId)
            }
            "Registramos la asistencia de $name."
        }
        ok(
            json(
                "success" to true,
                "status" to "present",
                "message" to message,
                "event" to store.eventJson(event, member.role, now),
                "attendance" to store.attendanceRecordJson(event, attendee, now),
                "summary" to store.attendanceSummaryJson(event, store.attendeesOf(event), now),
            ),
        )
    }

    get("api/attendance/event-sheet.php") { call ->
        val (event, member) = findEvent(call, call.requireQueryInt("event_id"))
        store.requireFeature(event.choirId, "attendance_qr", "La asistencia")
        if (!isManager(member.role)) throw StubError.forbiddenRole("ver la planilla de asistencia")
        val now = store.now()
        val rows = store.attendeesOf(event).sortedBy { foldForSearch(store.users.getValue(it.userId).displayName) }
        ok(
            json(
                "success" to true,
                "event" to store.eventJson(event, member.role, now),
                "attendance" to rows.map { store.attendanceRecordJson(event, it, now) },
                "summary" to store.attendanceSummaryJson(event, rows, now),
            ),
        )
    }

    get("api/attendance/qr-generate.php") { call ->
        val (event, member) = findEvent(call, call.requireQueryInt("event_id"))
        store.requireFeature(event.choirId, "attendance_qr", "La asistencia con QR")
        if (!isManager(member.role)) throw StubError.forbiddenRole("generar el QR de asistencia")
        val now = store.now()
        if (!now.isBefore(event.attendanceClosesAt)) {
            throw StubError(409, "La asistencia de este evento ya cerró.", "attendance_window_closed", mapOf("attendance_window" to attendanceWindowJson(event, now)))
        }
        if (now.isBefore(event.attendanceOpensAt)) {
            throw StubError(409, "La asistencia de este evento todavía no abrió.", "attendance_not_open", mapOf("attendance_window" to attendanceWindowJson(event, now)))
        }
        // One code per event while its window is open, so every screen shows the same QR.
        val token = store.attendanceQrToken(event)
        ok(
            json(
                "success" to true,
                "event" to store.eventJson(event, member.role, now),
                "qr_token" to token,
                "qr_image_url" to call.fileUrl("files/qr/$token.png"),
                "checkin_url" to call.absoluteUrl(checkinPath(token)),
                "attendance_window" to attendanceWindowJson(event, now),
            ),
        )
    }

    // The page the QR points at, for a phone camera that opens it outside the app.
    get("asistencia/checkin", StubAuth.NONE) { call ->
        val token = call.query["token"].orEmpty()
        val event = store.events.values.firstOrNull { it.qrToken != null && it.qrToken == token }
        val text = if (event == null) {
            "Este código de asistencia no es válido."
        } else {
            "${event.title} (${store.choirs[event.choirId]?.name}). Abrí la app Quatetra para registrar tu asistencia."
        }
        val html = "<!doctype html><html lang=\"es\"><meta charset=\"utf-8\"><title>Asistencia</title>" +
            "<body><p>${text.replace("&", "&amp;").replace("<", "&lt;")}</p></body></html>"
        StubReply(if (event == null) 404 else 200, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }
}
