// Stand-in for the app's REST backend, which can't be had here: the team of the active choir
// (api/team/*: members, invitations sent, voices; inviting and removing members), leaving a choir,
// editing a choir (api/choirs/update.php, multipart, with its photo) and serving the choir photos.
package com.quatetra.stub.backend

import java.nio.charset.StandardCharsets

private val EMAIL_PATTERN = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

internal fun StubRouter.teamRoutes() {
    /** The caller's membership in their active choir, or 403/422 when they have none. */
    fun activeMembership(call: StubCall): StubMembership {
        val user = call.user
        val choirId = store.activeChoirIdOf(user)
        if (choirId <= 0) throw StubError(422, "Elegí un coro activo primero.", "missing_active_choir")
        return store.membership(user.id, choirId) ?: throw StubError.notMember()
    }

    fun memberJson(member: StubMembership, viewer: StubMembership): Json {
        val user = store.users.getValue(member.userId)
        val voice = store.voice(member.voiceId)
        return json(
            "id" to user.id,
            "user_id" to user.id,
            "membership_id" to member.id,
            "name" to user.firstName,
            "first_name" to user.firstName,
            "last_name" to user.lastName,
            "display_name" to user.displayName,
            "email" to user.email,
            "role" to member.role,
            "role_in_choir" to member.role,
            "role_label" to roleLabel(member.role),
            // Only the director removes, and never a director or themself.
            "removable" to (viewer.role == ROLE_DIRECTOR && member.role != ROLE_DIRECTOR && member.userId != viewer.userId),
            "voice" to voice?.let { json("name" to it.name, "abbreviation" to it.abbreviation) },
        )
    }

    fun sentInvitationJson(invitation: StubInvitation): Json {
        val voice = store.voice(invitation.voiceId)
        return json(
            "id" to invitation.id,
            "email" to invitation.email,
            "token" to invitation.token,
            "role" to invitation.role,
            "role_label" to roleLabel(invitation.role),
            "voice_id" to voice?.id,
            "voice_name" to voice?.name,
            "voice_abbreviation" to voice?.abbreviation,
            "status" to invitation.status,
            "expires_at" to invitation.expiresAt.stamp(),
            "choir_name" to store.choirs[invitation.choirId]?.name,
        )
    }

    get("api/team/index.php") { call ->
        val viewer = activeMembership(call)
        if (!isManager(viewer.role)) throw StubError.forbiddenRole("ver el equipo")
        val now = store.now()
        val sent = store.invitations
            .filter { it.choirId == viewer.choirId && it.email != null }
            .onEach { if (it.status == "pending" && now.isAfter(it.expiresAt)) it.status = "expired" }
            .filter { it.status == "pending" }
            .sortedByDescending { it.createdAt }
        val roleOrder = listOf(ROLE_DIRECTOR, ROLE_ASSISTANT, ROLE_CHORISTER)
        val members = store.membersOf(viewer.choirId)
            .filter { store.users.containsKey(it.userId) }
            .sortedWith(compareBy({ roleOrder.indexOf(it.role) }, { store.users.getValue(it.userId).lastName }))
        ok(
            json(
                "success" to true,
                "members" to members.map { memberJson(it, viewer) },
                "invitations" to sent.map { sentInvitationJson(it) },
                "voice_options" to store.voicesOf(viewer.choirId).map {
                    json(
                        "id" to it.id,
                        "choir_id" to it.choirId,
                        "name" to it.name,
                        "abbreviation" to it.abbreviation,
                        "is_default" to it.isDefault,
                        "sort_order" to it.sortOrder,
                    )
                },
                "can_manage_team" to (viewer.role == ROLE_DIRECTOR),
                "can_invite_members" to isManager(viewer.role),
            ),
        )
    }

    post("api/team/invite.php") { call ->
        val user = call.user
        val body = call.json
        val choirId = body.int("choir_id")?.takeIf { it > 0 } ?: store.activeChoirIdOf(user)
        val choir = store.choirs[choirId] ?: throw StubError.notFound("ese coro")
        val viewer = store.membership(user.id, choirId) ?: throw StubError.notMember()
        if (!isManager(viewer.role)) throw StubError.forbiddenRole("invitar integrantes")
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL_PATTERN.matches(email)) {
            throw StubError(422, "Ingresá un correo válido.", "validation_error", mapOf("field_errors" to mapOf("email" to "Ingresá un correo válido.")))
        }
        val role = body.str("role")?.trim()?.lowercase().orEmpty()
        if (role != ROLE_CHORISTER && role != ROLE_ASSISTANT) throw StubError(422, "Elegí el rol de la invitación.", "invalid_role")
        // An assistant invites choristers only.
        if (role == ROLE_ASSISTANT && viewer.role != ROLE_DIRECTOR) throw StubError.forbiddenRole("invitar asistentes")
        val voiceId = body.int("voice_id")?.takeIf { it > 0 }
        if (voiceId != null && store.voicesOf(choirId).none { it.id == voiceId }) {
            throw StubError(422, "La cuerda elegida no pertenece a este coro.", "invalid_voice")
        }
        val invitee = store.userByEmail(email)
        if (invitee != null && store.membership(invitee.id, choirId) != null) {
            throw StubError(409, "$email ya es parte de ${choir.name}.", "already_member")
        }
        if (store.invitations.any { it.choirId == choirId && it.status == "pending" && it.email.equals(email, ignoreCase = true) }) {
            throw StubError(409, "Ya hay una invitación pendiente para $email.", "already_invited")
        }
        val delivery = body.str("delivery")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: "quatetra"
        val now = store.now()
        val invitation = StubInvitation(
            id = store.newId(), token = store.newToken(16), choirId = choirId, inviterUserId = user.id,
            email = email, role = role, requiresVoice = voiceId == null && role == ROLE_CHORISTER, status = "pending",
            createdAt = now, expiresAt = now.plusDays(14), voiceId = voiceId,
        )
        store.invitations += invitation
        // The in-app notice reaches an existing account; e-mail is not sent by the stand-in.
        val notificationId = if (invitee != null && delivery == "quatetra") {
            val notice = store.newNotification(
                "invitation", "Invitación a ${choir.name}", "${user.displayName} te invita a sumarte como ${roleLabel(role).lowercase()}.",
                choir, user.id, now, invitationId = invitation.id,
            )
            store.notify(notice, listOf(invitee.id))
            notice.id
        } else {
            null
        }
        ok(
            json(
                "success" to true,
                "message" to "Invitamos a $email.",
                "invitation_id" to invitation.id,
                "notification_id" to notificationId,
                "data" to json(
                    "status" to "pending",
                    "invitation_id" to invitation.id,
                    "email" to email,
                    "role" to role,
                    "voice_id" to voiceId,
                    "token" to invitation.token,
                    "delivery" to delivery,
                    "email_sent" to false,
                    "in_app_notified" to (notificationId != null),
                    "notification_id" to notificationId,
                ),
            ),
        )
    }

    post("api/team/remove.php") { call ->
        val user = call.user
        val body = call.json
        val choirId = body.int("choir_id")?.takeIf { it > 0 } ?: store.activeChoirIdOf(user)
        val viewer = store.membership(user.id, choirId) ?: throw StubError.notMember()
        if (viewer.role != ROLE_DIRECTOR) throw StubError.forbiddenRole("quitar integrantes")
        val memberId = body.int("member_id") ?: 0
        val userId = body.int("user_id") ?: 0
        val target = store.membersOf(choirId).firstOrNull { it.id == memberId }
            ?: store.membersOf(choirId).firstOrNull { it.userId == userId && userId > 0 }
            ?: throw StubError.notFound("a esa persona en el coro")
        if (target.role == ROLE_DIRECTOR || target.userId == user.id) {
            throw StubError(409, "No se puede quitar al director del coro.", "not_removable")
        }
        store.memberships.remove(target)
        store.users[target.userId]?.let { removed -> if (removed.activeChoirId == choirId) removed.activeChoirId = 0 }
        val name = store.users[target.userId]?.displayName ?: "La persona"
        ok(json("success" to true, "message" to "$name ya no es parte del coro.", "data" to json("member_id" to target.id, "user_id" to target.userId)))
    }

    post("api/choirs/leave.php") { call ->
        val user = call.user
        val choirId = call.json.int("choir_id")?.takeIf { it > 0 } ?: throw StubError(422, "Elegí un coro.", "missing_choir_id")
        val choir = store.choirs[choirId] ?: throw StubError.notFound("ese coro")
        val member = store.membership(user.id, choirId) ?: throw StubError.notMember()
        if (member.role == ROLE_DIRECTOR) throw StubError(409, "El director no puede salir de su coro.", "director_cannot_leave")
        store.memberships.remove(member)
        if (user.activeChoirId == choirId) user.activeChoirId = 0
        ok(json("success" to true, "status" to "left", "message" to "Saliste de ${choir.name}."))
    }

    post("api/choirs/update.php") { call ->
        val user = call.user
        val parts = call.multipartParts()
        val choirId = parts["choir_id"]?.text()?.trim()?.toIntOrNull()?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta el coro.", "missing_choir_id")
        val choir = store.choirs[choirId] ?: throw StubError.notFound("ese coro")
        val member = store.membership(user.id, choirId) ?: throw StubError.notMember()
        if (member.role != ROLE_DIRECTOR) throw StubError(403, "Solo el director puede editar el coro.", "role_not_allowed")
        val name = parts["name"]?.text()?.trim()?.replace(Regex("\\s+"), " ")
        val removeImage = parts["remove_choir_image"]?.text()?.trim() in setOf("1", "true")
        val image = parts["choir_image"]?.bytes
        if (name.isNullOrEmpty() && !removeImage && image == null) throw StubError(422, "No hay cambios para guardar.", "nothing_to_update")
        if (name != null && name.length in 1..2) throw StubError(422, "El nombre del coro debe tener al menos 3 caracteres.", "validation_error")
        if (image != null) {
            val isJpeg = image.size > 3 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte()
            val isPng = image.size > 8 && image[0] == 0x89.toByte() && image[1] == 'P'.code.toByte()
            if (!isJpeg && !isPng) throw StubError(422, "La foto debe ser JPG o PNG.", "invalid_image")
            val path = "files/choirs/${choir.id}/foto-${store.newId()}.${if (isJpeg) "jpg" else "png"}"
            store.fileCache[path] = image
            choir.logoUrl = call.fileUrl(path)
        } else if (removeImage) {
            choir.logoUrl = null
        }
        if (!name.isNullOrEmpty()) choir.name = name
        ok(json("success" to true, "status" to "updated", "message" to "Actualizamos ${choir.name}.", "logo_url" to choir.logoUrl))
    }

    getPrefix("files/choirs/", StubAuth.FILE) { call ->
        val bytes = store.fileCache[call.path] ?: throw StubError.notFound("la foto")
        StubReply(200, bytes, if (call.path.endsWith(".png")) "image/png" else "image/jpeg")
    }
}

internal class StubPart(val name: String, val fileName: String?, val bytes: ByteArray) {
    fun text(): String = bytes.toString(StandardCharsets.UTF_8)
}

/** The parts of a multipart/form-data body by name (the first of each name). */
internal fun StubCall.multipartParts(): Map<String, StubPart> {
    val contentType = header("Content-Type").orEmpty()
    val boundary = contentType.substringAfter("boundary=", "").trim().trim('"')
    if (!contentType.startsWith("multipart/form-data", ignoreCase = true) || boundary.isEmpty()) {
        throw StubError(415, "Se esperaba un formulario multipart.", "unsupported_media_type")
    }
    // ISO-8859-1 maps every byte to one char and back, so file contents survive the split.
    val raw = body.toString(StandardCharsets.ISO_8859_1)
    val parts = linkedMapOf<String, StubPart>()
    raw.split("--$boundary").drop(1).forEach { chunk ->
        if (chunk.startsWith("--")) return@forEach
        val headerEnd = chunk.indexOf("\r\n\r\n")
        if (headerEnd < 0) return@forEach
        val headers = chunk.substring(0, headerEnd)
        val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
        val disposition = headers.lines().firstOrNull { it.trim().startsWith("Content-Disposition", ignoreCase = true) } ?: return@forEach
        val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: return@forEach
        val fileName = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        parts.putIfAbsent(name, StubPart(name, fileName, content.toByteArray(StandardCharsets.ISO_8859_1)))
    }
    return parts
}
