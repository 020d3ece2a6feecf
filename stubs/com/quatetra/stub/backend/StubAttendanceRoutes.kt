// Stand-in for the app's REST backend, which can't be had here: the check-in side of attendance
// (api/attendance/current-event.php and qr-scan.php). A scan validates the QR token of an event
// whose attendance window is open, records the attendance once, and answers a duplicate, a closed
// window, an unknown code or a device used by someone else with its own code.
package com.quatetra.stub.backend

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime

internal fun StubRouter.attendanceRoutes() {
    get("api/attendance/current-event.php") { call ->
        val choirId = call.requireQueryInt("choir_id")
        val member = store.requireMember(call.user, choirId)
        store.requireFeature(choirId, "attendance_qr", "La asistencia con QR")
        val now = store.now()
        // The event whose window is open now; with several, the one that closes first.
        val current = store.events.values
            .filter { it.choirId == choirId && it.isAttendanceOpen(now) }
            .minByOrNull { it.attendanceClosesAt }
        ok(
            json(
                "success" to true,
                "status" to if (current != null) "ready" else "no_event",
                "message" to if (current != null) null else "No hay un evento con la asistencia abierta en este momento.",
                "has_current_event" to (current != null),
                "choir_id" to choirId,
                "feature" to "attendance_qr",
                "plan_status" to PLAN_STATUS,
                "event" to current?.let { store.eventJson(it, member.role, now) },
            ),
        )
    }

    post("api/attendance/qr-scan.php") { call ->
        val form = call.form()
        val token = qrTokenOf(form["qr_token"] ?: form["token"] ?: form["qr_payload"])
            ?: throw StubError(422, "Falta el código QR.", "missing_qr_token")
        val event = store.events.values.firstOrNull { it.qrToken != null && it.qrToken == token }
            ?: throw StubError(422, "Este código QR no corresponde a ningún evento.", "invalid_qr")
        val member = store.requireMember(call.user, event.choirId)
        store.requireFeature(event.choirId, "attendance_qr", "La asistencia con QR")
        if (member.role == ROLE_DIRECTOR) throw StubError.forbiddenRole("registrar asistencia con QR")
        val askedEventId = form["event_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        if (askedEventId != null && askedEventId != event.id) {
            throw StubError(422, "Este QR es de otro evento: ${event.title}.", "invalid_qr")
        }
        val now = store.now()
        if (!now.isBefore(event.attendanceClosesAt)) {
            throw StubError(410, "El QR de ${event.title} venció: la asistencia ya cerró.", "qr_expired", mapOf("attendance_window" to attendanceWindowJson(event, now)))
        }
        if (now.isBefore(event.attendanceOpensAt)) {
            throw StubError(409, "La asistencia de ${event.title} todavía no abrió.", "attendance_not_open", mapOf("attendance_window" to attendanceWindowJson(event, now)))
        }
        val deviceId = form["device_id"]?.trim().orEmpty()
        if (deviceId.isEmpty()) {
            throw StubError(
                422,
                "No pudimos identificar este dispositivo. Pedí a quien dirige que registre tu asistencia.",
                "device_required",
                mapOf("manual_attendance_required" to true),
            )
        }
        val existing = store.attendanceOf(event.id, member.userId)
        if (existing?.present == true) {
            throw StubError(409, "Ya tenías la asistencia registrada en ${event.title}.", "already_registered")
        }
        // One device checks in one person per event.
        val otherOnDevice = store.attendance.firstOrNull { it.eventId == event.id && it.deviceId == deviceId && it.userId != member.userId }
        if (otherOnDevice != null) {
            throw StubError(409, "Este dispositivo ya registró a otra persona en ${event.title}.", "device_already_used")
        }
        if (existing != null) {
            existing.present = true
            existing.source = "qr"
            existing.markedAt = now
            existing.markedByUserId = null
            existing.deviceId = deviceId
        } else {
            store.attendance += StubAttendance(event.id, member.userId, true, "qr", now, null, deviceId)
        }
        ok(
            json(
                "success" to true,
                "ok" to true,
                "status" to "present",
                "code" to "attendance_registered",
                "message" to "Registramos tu asistencia en ${event.title}.",
            ),
        )
    }
}

/** The QR token of an event, made once when its QR is first shown (qr-generate.php). */
internal fun StubStore.attendanceQrToken(event: StubEvent): String =
    event.qrToken ?: newToken(12).also { event.qrToken = it }

/** What an event's QR code shows: the check-in link with its token. */
internal fun BackendStub.attendanceQrPayload(eventId: Int): String =
    baseUrl + checkinPath(store.attendanceQrToken(store.events.getValue(eventId)))

private fun StubEvent.isAttendanceOpen(now: LocalDateTime): Boolean =
    !now.isBefore(attendanceOpensAt) && now.isBefore(attendanceClosesAt)

/** The token of a scanned value: the token parameter of a check-in link, or the value itself. */
private fun qrTokenOf(raw: String?): String? {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return null
    val fromLink = value.substringAfter('?', "").split('&')
        .firstOrNull { it.startsWith("token=") }
        ?.substringAfter('=')
        ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8) }
    return fromLink?.trim()?.takeIf { it.isNotEmpty() } ?: value
}

/** The fields of a form-urlencoded body. */
private fun StubCall.form(): Map<String, String> {
    val text = body.toString(StandardCharsets.UTF_8).trim()
    if (text.isEmpty()) return emptyMap()
    return text.split('&').filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore('='), StandardCharsets.UTF_8) to
            URLDecoder.decode(pair.substringAfter('=', ""), StandardCharsets.UTF_8)
    }
}
