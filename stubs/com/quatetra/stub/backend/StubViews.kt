// Stand-in for the app's REST backend, which can't be had here: how its state is shown to the
// app. Keys are the Kotlin property names (or @SerializedName values) of the app's data classes in
// network/, push/ and screens/; null values are left out of the JSON.
package com.quatetra.stub.backend

import java.text.Normalizer
import java.time.Duration
import java.time.LocalDateTime

internal typealias Json = LinkedHashMap<String, Any?>

internal fun json(vararg pairs: Pair<String, Any?>): Json = linkedMapOf(*pairs)

internal fun roleLabel(role: String): String = when (role) {
    ROLE_DIRECTOR -> "Director"
    ROLE_ASSISTANT -> "Asistente"
    ROLE_CHORISTER -> "Corista"
    else -> "Miembro"
}

internal fun isManager(role: String?): Boolean = role == ROLE_DIRECTOR || role == ROLE_ASSISTANT

internal fun slug(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .ifEmpty { "archivo" }

internal fun foldForSearch(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

internal fun relativeLabel(at: LocalDateTime, now: LocalDateTime): String {
    val minutes = Duration.between(at, now).toMinutes()
    return when {
        minutes < 1 -> "recién"
        minutes < 60 -> "hace $minutes min"
        minutes < 60 * 24 -> "hace ${minutes / 60} h"
        minutes < 60 * 24 * 2 -> "ayer"
        else -> "hace ${minutes / (60 * 24)} días"
    }
}

// ------------------------------------------------------------------------ users and choirs

internal fun StubStore.userJson(user: StubUser): Json {
    val activeId = activeChoirIdOf(user)
    val active = membership(user.id, activeId)
    return json(
        "id" to user.id,
        "name" to user.displayName,
        "display_name" to user.displayName,
        "first_name" to user.firstName,
        "last_name" to user.lastName,
        "email" to user.email,
        "role" to (active?.role ?: "member"),
        "status" to if (user.emailVerifiedAt != null) "active" else "pending_verification",
        "language" to user.language,
        "onboarding_completed" to membershipsOf(user.id).isNotEmpty(),
        "email_verified_at" to user.emailVerifiedAt?.stamp(),
        "created_at" to user.createdAt.stamp(),
        "is_god" to false,
        "profile_demographics_completed" to true,
        "profile_image_url" to user.photoUrl,
        "voice" to voice(active?.voiceId)?.name,
        "startDate" to active?.createdAt?.format(STUB_DATE),
    )
}

internal fun permissionsJson(role: String?): Json = json(
    "manage_scores" to (role == ROLE_DIRECTOR),
    "invite_coristas" to isManager(role),
    "take_attendance" to isManager(role),
)

internal fun StubStore.choirJson(member: StubMembership, activeChoirId: Int): Json {
    val choir = choirs.getValue(member.choirId)
    return json(
        "id" to member.id,
        "user_id" to member.userId,
        "choir_id" to choir.id,
        "coro_id" to choir.id,
        "name" to choir.name,
        "logo_url" to choir.logoUrl,
        "created_at" to choir.createdAt.stamp(),
        "membership_created_at" to member.createdAt.stamp(),
        "role" to member.role,
        "role_label" to roleLabel(member.role),
        "permissions" to permissionsJson(member.role),
        "is_active" to (choir.id == activeChoirId),
    )
}

internal fun planJson(plan: StubPlan): Json = json(
    "id" to plan.id,
    "code" to plan.code,
    "name" to plan.name,
    "description" to plan.description,
    "agenda_enabled" to if (plan.enabled("agenda")) 1 else 0,
    "attendance_qr_enabled" to if (plan.enabled("attendance_qr")) 1 else 0,
)

internal const val PLAN_STATUS = "unpaid"

/**
 * The workspace block shared by login, me/choirs, me/index, me/plan, me/permissions and
 * active-choir answers: the user's choirs, the active one, and what the role and plan allow there.
 */
internal fun StubStore.workspaceJson(user: StubUser): Json {
    val own = membershipsOf(user.id)
    val activeId = activeChoirIdOf(user)
    val active = own.firstOrNull { it.choirId == activeId }
    val role = active?.role
    val plan = active?.let { planOf(choirs.getValue(it.choirId)) }
    val hasAgenda = plan?.enabled("agenda") == true
    val hasAttendance = plan?.enabled("attendance_qr") == true
    val hasRepertoire = plan?.enabled("repertoire") == true
    val entryMode = when {
        own.isEmpty() -> "onboarding"
        active == null -> "selector"
        else -> "home"
    }
    val menu = buildList {
        add(json("id" to "home", "label" to "Inicio"))
        add(json("id" to "choirs", "label" to "Coros"))
        if (active != null && hasAgenda) add(json("id" to "agenda", "label" to "Agenda"))
        if (active != null && hasRepertoire) add(json("id" to "repertorio", "label" to "Repertorio"))
        if (role == ROLE_DIRECTOR && hasRepertoire) add(json("id" to "biblioteca", "label" to "Biblioteca"))
        if (active != null && hasAttendance) add(json("id" to "asistencia", "label" to "Asistencia"))
        add(json("id" to "notificaciones", "label" to "Notificaciones"))
        add(json("id" to "perfil", "label" to "Perfil"))
    }
    return json(
        "active_choir_id" to active?.choirId,
        "active_choir" to active?.let { choirJson(it, activeId) },
        "choirs" to own.map { choirJson(it, activeId) },
        "choirs_count" to own.size,
        "has_choirs" to own.isNotEmpty(),
        "entry_mode" to entryMode,
        "requires_onboarding" to own.isEmpty(),
        "requires_choir_selection" to (own.isNotEmpty() && active == null),
        "needs_onboarding" to own.isEmpty(),
        "post_login_destination" to when (entryMode) {
            "onboarding" -> "onboarding"
            "selector" -> "select_choir"
            else -> "home"
        },
        "post_login_reason" to when (entryMode) {
            "onboarding" -> "no_choirs"
            "selector" -> "multiple_choirs"
            else -> "active_choir"
        },
        "can_enter_home" to (active != null),
        "active_role" to role,
        "permissions" to permissionsJson(role),
        "feature_flags" to json("agenda" to hasAgenda, "attendance_qr" to hasAttendance),
        "modules" to json(
            "home" to true,
            "choirs" to true,
            "agenda" to (active != null && hasAgenda),
            "repertoire" to (active != null && hasRepertoire),
            "scores" to (active != null && hasRepertoire),
            "attendance" to (active != null && hasAttendance),
            "profile" to true,
        ),
        "actions" to json(
            "change_active_choir" to (own.size > 1),
            "create_event" to (isManager(role) && hasAgenda),
            "edit_event" to (isManager(role) && hasAgenda),
            "generate_attendance_qr" to (isManager(role) && hasAttendance),
            "scan_attendance_qr" to (role != null && role != ROLE_DIRECTOR && hasAttendance),
            "view_attendance_sheet" to (isManager(role) && hasAttendance),
            "view_materials" to (active != null && hasRepertoire),
            "create_choir" to true,
            "edit_choir" to (role == ROLE_DIRECTOR),
            "manage_scores" to (role == ROLE_DIRECTOR && hasRepertoire),
            "manage_team" to (role == ROLE_DIRECTOR),
            "invite_members" to isManager(role),
        ),
        "menu" to menu,
        "plan" to plan?.let { planJson(it) },
        "plan_status" to plan?.let { PLAN_STATUS },
        "needs_profile_demographics" to !user.profileDemographicsCompleted,
        "profile_demographics_completed" to user.profileDemographicsCompleted,
    )
}

/** Action keys of me/capabilities.php (CapabilityData.actions); only granted ones are sent. */
internal fun capabilityActions(role: String?, plan: StubPlan?, choirCount: Int): Map<String, Boolean> {
    if (role == null || plan == null) return mapOf("choirs.create" to true)
    val keys = mutableListOf("choirs.create")
    if (choirCount > 1) keys += "change_active_choir"
    if (plan.enabled("repertoire")) {
        keys += listOf("repertoire.view", "view_materials")
        if (role == ROLE_DIRECTOR) {
            keys += listOf("manage_scores", "scores.upload", "scores.view_library", "repertoire.create", "repertoire.assign", "repertoire.share")
        }
    }
    if (plan.enabled("agenda") && isManager(role)) keys += listOf("events.create", "events.edit")
    if (plan.enabled("attendance_qr")) {
        if (isManager(role)) keys += listOf("generate_attendance_qr", "attendance.view", "view_attendance_sheet")
        if (role != ROLE_DIRECTOR) keys += listOf("attendance.take_qr", "scan_attendance_qr")
    }
    if (plan.enabled("notifications_inbox") && isManager(role)) keys += listOf("notifications.create", "send_notices")
    if (role == ROLE_DIRECTOR) keys += listOf("team.manage", "team.invite", "choir.edit")
    if (role == ROLE_ASSISTANT) keys += "team.invite"
    return keys.associateWith { true }
}

internal fun StubStore.featureGates(plan: StubPlan?): Map<String, Json> {
    if (plan == null) return emptyMap()
    val upgrade = plans.values.firstOrNull { it.maxChoristers > plan.maxChoristers }
    return plan.features.mapValues { (_, enabled) ->
        if (enabled) {
            json("visible" to true, "enabled" to true)
        } else {
            json(
                "visible" to true,
                "enabled" to false,
                "reason" to "plan",
                "message" to "Disponible en el plan ${upgrade?.name ?: "superior"}.",
                "upgrade_plan" to upgrade?.code,
            )
        }
    }
}

// ------------------------------------------------------------------------ scores

internal fun scorePdfPath(score: StubScore): String = "files/scores/${score.id}/${slug(score.title)}.pdf"

internal fun trackPath(score: StubScore, track: StubTrack): String =
    "files/tracks/${track.id}/${slug(score.title)}-${slug(track.voiceName)}.wav"

internal fun repertoireKey(repertoire: StubRepertoire?): String = repertoire?.let { "rep-${it.id}" } ?: "sin-repertorio"

/**
 * One work as a RepertoireItem, seen by [viewer] in the context of [choirId] (its assignment there,
 * the viewer's favourite, the repertoire it belongs to). File URLs are absolute and signed.
 */
internal fun StubStore.scoreItemJson(call: StubCall, score: StubScore, viewer: StubUser, choirId: Int?): Json {
    val assignment = choirId?.let { id -> assignments.firstOrNull { it.scoreId == score.id && it.choirId == id } }
    val repertoire = assignment?.repertoireId?.let { repertoires[it] }
    val allAssignments = assignmentsOfScore(score.id)
    val assignedChoirs = allAssignments.mapNotNull { choirs[it.choirId] }.distinctBy { it.id }
    val folder = folder(score.folderId)
    val pdfUrl = if (score.hasPdf) call.fileUrl(scorePdfPath(score)) else null
    val trackList = tracksOf(score.id)
    val trackMedia = trackList.map { track ->
        val url = call.fileUrl(trackPath(score, track))
        json(
            "voice_name" to track.voiceName,
            "media_type" to "audio",
            "type" to "audio",
            "label" to track.voiceName,
            "file_path" to url,
            "absolute_url" to url,
        )
    }
    val pdfMedia = pdfUrl?.let {
        json("media_type" to "pdf", "type" to "pdf", "label" to "Partitura", "file_path" to it, "absolute_url" to it)
    }
    val hasAudio = trackList.isNotEmpty()
    val contentType = when {
        score.hasPdf && hasAudio -> "pdf_with_audio"
        score.hasPdf -> "pdf_score"
        hasAudio -> "work"
        // A work with no file at all: nothing to open yet.
        else -> null
    }
    val openTarget = when (contentType) {
        "pdf_with_audio" -> "pdf_mini_mixer"
        "pdf_score" -> "pdf_viewer"
        "work" -> "full_mixer"
        else -> "upcoming"
    }
    return json(
        "id" to score.id,
        "score_id" to score.id,
        "partitura_id" to score.id,
        "assignment_id" to assignment?.id,
        "titulo" to score.title,
        "title" to score.title,
        "compositor" to score.composer,
        "composer" to score.composer,
        "descripcion" to score.description,
        "description" to score.description,
        "estado" to "activa",
        "status" to "active",
        "choirs" to assignedChoirs.joinToString(", ") { it.name }.ifEmpty { null },
        "assignment_context" to repertoire?.name,
        "created_at" to score.createdAt.stamp(),
        "choir_id" to choirId,
        "coro_id" to choirId,
        "choir_ids" to assignedChoirs.map { it.id },
        "repertoire_id" to repertoire?.id,
        "repertoire_name" to repertoire?.name,
        "repertoire_key" to repertoireKey(repertoire),
        "is_unassigned" to (repertoire == null),
        "is_favorite" to (assignment != null && (viewer.id to assignment.id) in favorites),
        "can_favorite" to (assignment != null),
        "carpeta_id" to folder?.id,
        "folder_id" to folder?.id,
        "carpeta_nombre" to folder?.name,
        "folder_name" to folder?.name,
        "assigned_choirs" to assignedChoirs.map { json("choir_id" to it.id, "coro_id" to it.id, "name" to it.name) },
        "pdf_path" to pdfUrl,
        "file_path" to pdfUrl,
        "absolute_url" to pdfUrl,
        "score_kind" to if (score.hasPdf) "pdf" else "audio",
        "score_format" to if (score.hasPdf) "pdf" else null,
        "content_type" to contentType,
        "open_target" to openTarget,
        "has_pdf" to score.hasPdf,
        "has_audio" to hasAudio,
        "has_midi" to false,
        "has_rehearsal_material" to hasAudio,
        "audio_track_count" to trackList.size,
        "midi_file_count" to 0,
        "materials" to (listOfNotNull(pdfMedia) + trackMedia),
        "viewer" to json("score_id" to score.id, "pdf_url" to pdfUrl, "open_target" to openTarget),
    )
}

internal fun StubStore.choirRepertoireJson(repertoire: StubRepertoire, viewerRole: String?): Json = json(
    "id" to repertoire.id,
    "name" to repertoire.name,
    "choir_id" to repertoire.choirId,
    "coro_id" to repertoire.choirId,
    "choir_name" to choirs[repertoire.choirId]?.name,
    "partitura_count" to assignments.count { it.repertoireId == repertoire.id },
    "is_active" to repertoire.isActive,
    "is_unassigned" to false,
    "filter_key" to repertoireKey(repertoire),
    "can_manage_visibility" to (viewerRole == ROLE_DIRECTOR),
)

// ------------------------------------------------------------------------ agenda

internal fun attendanceWindowJson(event: StubEvent, now: LocalDateTime): Json {
    val open = !now.isBefore(event.attendanceOpensAt) && now.isBefore(event.attendanceClosesAt)
    val closed = !now.isBefore(event.attendanceClosesAt)
    val label = when {
        open -> "Asistencia abierta hasta las ${event.attendanceClosesAt.format(STUB_HOUR)}"
        closed -> "Asistencia cerrada"
        else -> "Asistencia abre el ${event.attendanceOpensAt.format(STUB_DATE)} a las ${event.attendanceOpensAt.format(STUB_HOUR)}"
    }
    return json("label" to label, "is_active" to open, "is_closed" to closed, "closes_at" to event.attendanceClosesAt.stamp())
}

internal fun eventStatus(event: StubEvent, now: LocalDateTime): Pair<String, String> = when {
    now.isBefore(event.startsAt) -> "programado" to "scheduled"
    now.isAfter(event.endsAt) -> "finalizado" to "finished"
    else -> "en_curso" to "in_progress"
}

internal fun StubStore.eventJson(event: StubEvent, viewerRole: String?, now: LocalDateTime = now()): Json {
    val (estado, status) = eventStatus(event, now)
    val typeLabel = when (event.type) {
        "ensayo" -> "Ensayo"
        "concierto" -> "Concierto"
        else -> event.type.replaceFirstChar { it.uppercase() }
    }
    return json(
        "id" to event.id,
        "coro_id" to event.choirId,
        "choir_id" to event.choirId,
        "choir_name" to choirs[event.choirId]?.name,
        "titulo" to event.title,
        "title" to event.title,
        "descripcion" to event.notes,
        "description" to event.notes,
        "event_type" to event.type,
        "event_type_label" to typeLabel,
        "event_type_color" to if (event.type == "concierto") "#7C3AED" else "#0FA67E",
        "fecha" to event.startsAt.format(STUB_DATE),
        "date" to event.startsAt.format(STUB_DATE),
        "hora" to event.startsAt.format(STUB_HOUR),
        "time" to event.startsAt.format(STUB_HOUR),
        "starts_at" to event.startsAt.stamp(),
        "ends_at" to event.endsAt.stamp(),
        "lugar" to event.location,
        "location" to event.location,
        "tipo_evento" to event.type,
        "type" to event.type,
        "estado" to estado,
        "status" to status,
        "notes" to event.notes,
        "attendance_status" to attendanceWindowJson(event, now),
        "can_manage_attendance" to isManager(viewerRole),
    )
}

/** Members expected at an event: everyone in the choir but its directors. */
internal fun StubStore.attendeesOf(event: StubEvent): List<StubMembership> =
    membersOf(event.choirId).filter { it.role != ROLE_DIRECTOR }

internal fun StubStore.attendanceRecordJson(event: StubEvent, member: StubMembership, now: LocalDateTime = now()): Json {
    val user = users.getValue(member.userId)
    val record = attendanceOf(event.id, member.userId)
    val closed = !now.isBefore(event.attendanceClosesAt)
    val (estado, effective, label, short) = when {
        record?.present == true -> listOf("presente", "present", "Presente", "P")
        record != null || closed -> listOf("ausente", "absent", "Ausente", "A")
        else -> listOf("pendiente", "pending", "Pendiente", "-")
    }
    val markedBy = record?.markedByUserId?.let { users[it]?.displayName }
    return json(
        "id" to event.id * 10_000 + member.userId,
        "user_id" to user.id,
        "usuario_id" to user.id,
        "evento_id" to event.id,
        "estado_asistencia" to estado,
        "estado" to estado,
        "raw_status" to estado,
        "effective_status" to effective,
        "status_label" to label,
        "status_short_label" to short,
        "is_present" to (record?.present == true),
        "is_registered" to (record != null),
        "present_at" to record?.takeIf { it.present }?.markedAt?.stamp(),
        "fecha_registro" to record?.markedAt?.stamp(),
        "created_at" to record?.markedAt?.stamp(),
        "user_name" to user.displayName,
        "display_name" to user.displayName,
        "email" to user.email,
        "role" to member.role,
        "role_label" to roleLabel(member.role),
        "voice_label" to voice(member.voiceId)?.name,
        "source" to record?.source,
        "source_label" to when (record?.source) {
            "qr" -> "QR"
            "manual" -> "Manual"
            else -> null
        },
        "marked_by" to markedBy,
        "event_date" to event.startsAt.format(STUB_DATE),
        "event_time" to event.startsAt.format(STUB_HOUR),
    )
}

internal fun StubStore.attendanceSummaryJson(event: StubEvent, rows: List<StubMembership>, now: LocalDateTime = now()): Json {
    val closed = !now.isBefore(event.attendanceClosesAt)
    val present = rows.count { attendanceOf(event.id, it.userId)?.present == true }
    val registeredAbsent = rows.count { attendanceOf(event.id, it.userId)?.present == false }
    val unregistered = rows.size - present - registeredAbsent
    return json(
        "total" to rows.size,
        "present" to present,
        "absent" to registeredAbsent + if (closed) unregistered else 0,
        "pending" to if (closed) 0 else unregistered,
    )
}

// ------------------------------------------------------------------------ notifications

internal fun StubStore.notificationJson(notification: StubNotification, delivery: StubDelivery?, now: LocalDateTime = now()): Json {
    val sender = notification.senderUserId?.let { users[it] }
    val invitation = notification.invitationId?.let { id -> invitations.firstOrNull { it.id == id } }
    val excerpt = if (notification.body.length > 90) notification.body.take(87) + "..." else notification.body
    val typeLabel = when (notification.type) {
        "notice" -> "Aviso"
        "reminder" -> "Recordatorio"
        "invitation" -> "Invitación"
        "repertoire" -> "Repertorio"
        "attendance" -> "Asistencia"
        "message" -> "Mensaje"
        else -> "Notificación"
    }
    val choirRef = notification.choirId?.let { json("id" to it, "name" to notification.choirName, "nombre" to notification.choirName) }
    return json(
        "id" to notification.id,
        "notification_id" to notification.id,
        "invitation_id" to invitation?.id,
        "invitation_token" to invitation?.takeIf { it.status == "pending" }?.token,
        "type" to notification.type,
        "type_label" to typeLabel,
        "priority" to notification.priority,
        "priority_label" to when (notification.priority) {
            "high" -> "Alta"
            "urgent" -> "Urgente"
            "low" -> "Baja"
            else -> "Normal"
        },
        "title" to notification.title,
        "body" to notification.body,
        "body_excerpt" to excerpt,
        "choir_id" to notification.choirId,
        "choir_name" to notification.choirName,
        "coro_nombre" to notification.choirName,
        "choir" to choirRef,
        "creator_name" to sender?.displayName,
        "deep_link" to notification.deepLink,
        "is_read" to (delivery?.readAt != null),
        "read_at" to delivery?.readAt?.stamp(),
        "pinned" to (delivery?.pinnedAt != null),
        "is_pinned" to (delivery?.pinnedAt != null),
        "pinned_at" to delivery?.pinnedAt?.stamp(),
        "created_at" to notification.createdAt.stamp(),
        "sent_at" to notification.createdAt.stamp(),
        "relative_time_label" to relativeLabel(notification.createdAt, now),
        "is_high_priority" to (notification.priority == "high" || notification.priority == "urgent"),
        "sender" to sender?.let { json("id" to it.id, "name" to it.displayName, "display_name" to it.displayName) },
        "created_by" to notification.senderUserId,
        "visible_to_future_members" to false,
        "is_admin_global" to false,
    )
}

// ------------------------------------------------------------------------ invitations

internal fun StubStore.invitationJson(invitation: StubInvitation, viewer: StubUser?, status: String = invitation.status): Json {
    val choir = choirs[invitation.choirId]
    val inviter = users[invitation.inviterUserId]
    val chosenVoice = voice(invitation.voiceId)
    val alreadyMember = viewer != null && membership(viewer.id, invitation.choirId) != null
    return json(
        "id" to invitation.id,
        "status" to status,
        "role_offered" to invitation.role,
        "choir" to choir?.let { json("id" to it.id, "name" to it.name) },
        "inviter" to inviter?.let { json("id" to it.id, "name" to it.displayName) },
        "created_at" to invitation.createdAt.stamp(),
        "expires_at" to invitation.expiresAt.stamp(),
        "token" to invitation.token,
        "choir_id" to invitation.choirId,
        "coro_id" to invitation.choirId,
        "choir_name" to choir?.name,
        "role" to invitation.role,
        "role_label" to roleLabel(invitation.role),
        "director_name" to inviter?.displayName,
        "requires_voice" to invitation.requiresVoice,
        "voice_id" to chosenVoice?.id,
        "voice_name" to chosenVoice?.name,
        "voice_abbreviation" to chosenVoice?.abbreviation,
        "voice_options" to voicesOf(invitation.choirId).map {
            json(
                "id" to it.id,
                "choir_id" to it.choirId,
                "name" to it.name,
                "abbreviation" to it.abbreviation,
                "is_default" to it.isDefault,
                "sort_order" to it.sortOrder,
            )
        },
        "already_member" to alreadyMember,
    )
}
