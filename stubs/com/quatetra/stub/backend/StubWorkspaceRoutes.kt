// Stand-in for the app's REST backend, which can't be had here: the signed-in user's workspace
// (api/me/*), creating choirs, invitations, preferences, plan/billing options and support tickets.
package com.quatetra.stub.backend

/**
 * Registers workspace, choir-creation, invitation, preference, billing-option and support handlers
 * that read and mutate the shared store and the calling user. Choosing a choir, creating one and
 * accepting an invitation each set the user's activeChoirId, which capability, billing and ticket
 * replies later read through activeChoirIdOf. Invitation routes resolve the token with
 * findInvitation, which turns an overdue pending invitation into expired, then rank the viewer
 * with statusFor: membership first, then any non-pending status, then an email mismatch. Only
 * pending invitations are acted on, and only email-bound ones are marked answered; failures throw
 * StubError with an HTTP status and code.
 */
internal fun StubRouter.workspaceRoutes() {
    fun profileReply(call: StubCall): StubReply {
        val user = call.user
        val body = json("success" to true, "status" to "success", "user" to store.userJson(user))
        body.putAll(store.workspaceJson(user))
        return ok(body)
    }
    get("api/me/index.php") { call -> profileReply(call) }
    get("api/me/plan.php") { call -> profileReply(call) }
    get("api/me/permissions.php") { call -> profileReply(call) }

    get("api/me/choirs.php") { call ->
        val body = json("success" to true, "status" to "success")
        body.putAll(store.workspaceJson(call.user))
        ok(body)
    }

    post("api/me/active-choir.php") { call ->
        val user = call.user
        val choirId = call.json.int("choir_id", "choirId", "coro_id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Elegí un coro.", "missing_choir_id")
        if (!store.choirs.containsKey(choirId)) throw StubError.notFound("ese coro")
        store.membership(user.id, choirId) ?: throw StubError.notMember()
        user.activeChoirId = choirId
        val body = json(
            "success" to true,
            "status" to "success",
            "message" to "Ahora estás trabajando en ${store.choirs.getValue(choirId).name}.",
        )
        body.putAll(store.workspaceJson(user))
        ok(body)
    }

    get("api/me/capabilities.php") { call ->
        val user = call.user
        val activeId = store.activeChoirIdOf(user)
        val member = store.membership(user.id, activeId)
        val plan = member?.let { store.planOf(store.choirs.getValue(it.choirId)) }
        val data = json(
            "active_choir_id" to member?.choirId,
            "role" to member?.role,
            "is_god" to false,
            "actions" to capabilityActions(member?.role, plan, store.membershipsOf(user.id).size),
            "features" to store.featureGates(plan),
            "subscription" to plan?.let {
                json(
                    "plan_code" to it.code,
                    "plan_name" to it.name,
                    "status" to PLAN_STATUS,
                    "trial" to false,
                    "grace_period" to false,
                    "expired" to false,
                    "limits" to json(
                        "max_coros" to it.maxChoirs,
                        "max_repertorios" to it.maxRepertoires,
                        "max_partituras" to it.maxScores,
                        "max_asistentes" to it.maxAssistants,
                        "max_coristas" to it.maxChoristers,
                    ),
                    "provider" to "none",
                )
            },
        )
        ok(json("ok" to true, "data" to data))
    }

    post("api/choirs/create.php") { call ->
        val user = call.user
        val name = call.json.str("name", "nombre")?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
        if (name.length < 3) {
            throw StubError(422, "El nombre del coro debe tener al menos 3 caracteres.", "validation_error", mapOf("field_errors" to mapOf("name" to "Ingresá un nombre de al menos 3 caracteres.")))
        }
        if (name.length > 80) {
            throw StubError(422, "El nombre del coro es demasiado largo.", "validation_error", mapOf("field_errors" to mapOf("name" to "Usá hasta 80 caracteres.")))
        }
        val plan = store.plans.getValue("coro_base")
        val directed = store.membershipsOf(user.id).count { it.role == ROLE_DIRECTOR }
        if (directed >= plan.maxChoirs) {
            throw StubError(
                403,
                "Tu plan permite dirigir hasta ${plan.maxChoirs} coros.",
                "plan_limit",
                mapOf("feature" to "choirs", "upgrade_plan" to "coro_pro"),
            )
        }
        val now = store.now()
        val choir = StubChoir(store.newId(), name, plan.code, now)
        store.choirs[choir.id] = choir
        store.addDefaultVoices(choir.id)
        store.addMembership(user.id, choir.id, ROLE_DIRECTOR, null, now)
        user.activeChoirId = choir.id
        jsonReply(
            201,
            json("success" to true, "status" to "created", "message" to "Creamos el coro «$name».", "choir_id" to choir.id),
        )
    }

    // ---------------------------------------------------------------- invitations

    fun findInvitation(call: StubCall): StubInvitation {
        val token = call.json.str("token", "invitation_token")?.trim().orEmpty()
        if (token.isEmpty()) throw StubError(422, "Falta el código de la invitación.", "missing_token")
        val invitation = store.invitations.firstOrNull { it.token == token }
            ?: throw StubError(404, "No pudimos reconocer esta invitación.", "invalid", mapOf("status" to "invalid"))
        if (invitation.status == "pending" && store.now().isAfter(invitation.expiresAt)) invitation.status = "expired"
        return invitation
    }

    /** What the invitation means for this viewer: pending, expired, accepted, forbidden... */
    fun statusFor(invitation: StubInvitation, viewer: StubUser?): String = when {
        viewer != null && store.membership(viewer.id, invitation.choirId) != null -> "already_member"
        invitation.status != "pending" -> invitation.status
        viewer != null && invitation.email != null && !invitation.email.equals(viewer.email, ignoreCase = true) -> "forbidden"
        else -> "pending"
    }

    fun statusMessage(status: String, choirName: String?): String = when (status) {
        "pending" -> "Te invitaron a sumarte a ${choirName ?: "un coro"}."
        "accepted" -> "Esta invitación ya fue aceptada."
        "rejected" -> "Esta invitación ya fue rechazada."
        "expired" -> "Esta invitación venció."
        "already_member" -> "Ya sos parte de ${choirName ?: "este coro"}."
        "forbidden" -> "Esta invitación corresponde a otra cuenta."
        "voice_required" -> "Elegí tu cuerda antes de aceptar."
        else -> "No pudimos validar esta invitación."
    }

    fun inviteReply(invitation: StubInvitation, viewer: StubUser?, status: String, success: Boolean, message: String? = null): StubReply {
        val choirName = store.choirs[invitation.choirId]?.name
        return ok(
            json(
                "success" to success,
                "status" to status,
                "message" to (message ?: statusMessage(status, choirName)),
                "invitation" to store.invitationJson(invitation, viewer, status),
            ),
        )
    }

    post("api/choirs/invite-validate.php", StubAuth.OPTIONAL) { call ->
        val invitation = findInvitation(call)
        val status = statusFor(invitation, call.currentUser)
        inviteReply(invitation, call.currentUser, status, success = status == "pending")
    }

    post("api/choirs/invite-accept.php") { call ->
        val user = call.user
        val invitation = findInvitation(call)
        val status = statusFor(invitation, user)
        if (status != "pending") return@post inviteReply(invitation, user, status, success = status == "already_member")
        val voiceId = call.json.int("voice_id", "voiceId")?.takeIf { it > 0 }
        if (voiceId != null && store.voicesOf(invitation.choirId).none { it.id == voiceId }) {
            throw StubError(422, "La cuerda elegida no pertenece a este coro.", "invalid_voice")
        }
        if (invitation.requiresVoice && voiceId == null) {
            return@post inviteReply(invitation, user, "voice_required", success = false)
        }
        val now = store.now()
        store.addMembership(user.id, invitation.choirId, invitation.role, voiceId, now)
        user.activeChoirId = invitation.choirId
        // A link addressed to one person is used up; an open link stays valid for others.
        if (invitation.email != null) {
            invitation.status = "accepted"
            invitation.voiceId = voiceId
            invitation.answeredByUserId = user.id
        }
        val choir = store.choirs.getValue(invitation.choirId)
        store.notify(
            store.newNotification("notice", "Invitación aceptada", "${user.displayName} se sumó a ${choir.name}.", choir, user.id, now),
            listOf(invitation.inviterUserId),
        )
        val reply = store.invitationJson(invitation, user, "accepted")
        reply["voice_id"] = voiceId
        reply["voice_name"] = store.voice(voiceId)?.name
        reply["voice_abbreviation"] = store.voice(voiceId)?.abbreviation
        ok(json("success" to true, "status" to "accepted", "message" to "¡Listo! Ya sos parte de ${choir.name}.", "invitation" to reply))
    }

    post("api/choirs/invite-reject.php") { call ->
        val user = call.user
        val invitation = findInvitation(call)
        val status = statusFor(invitation, user)
        if (status != "pending") return@post inviteReply(invitation, user, status, success = false)
        if (invitation.email != null) {
            invitation.status = "rejected"
            invitation.answeredByUserId = user.id
        }
        val choir = store.choirs.getValue(invitation.choirId)
        store.notify(
            store.newNotification("notice", "Invitación rechazada", "${user.displayName} rechazó la invitación a ${choir.name}.", choir, user.id),
            listOf(invitation.inviterUserId),
        )
        inviteReply(invitation, user, "rejected", success = true, message = "Rechazaste la invitación.")
    }

    // ---------------------------------------------------------------- preferences

    fun preferencesJson(prefs: StubPreferences) = json(
        "biblioteca_view" to prefs.bibliotecaView,
        "agenda_view" to prefs.agendaView,
        "theme_preference" to (prefs.themePreference ?: "system"),
        "theme_preference_explicit" to (prefs.themePreference != null),
    )

    get("api/user/preferences.php") { call ->
        val prefs = store.preferences.getOrPut(call.user.id) { StubPreferences() }
        ok(json("success" to true, "preferences" to preferencesJson(prefs)))
    }

    post("api/user/preferences.php") { call ->
        val prefs = store.preferences.getOrPut(call.user.id) { StubPreferences() }
        val body = call.json
        val theme = body.str("theme_preference", "theme")?.trim()?.lowercase()
        if (theme != null && theme !in setOf("light", "dark", "system")) {
            throw StubError(422, "El tema debe ser light, dark o system.", "invalid_theme")
        }
        val library = body.str("biblioteca_view")?.trim()?.lowercase()
        if (library != null && library !in setOf("list", "grid")) {
            throw StubError(422, "La vista de biblioteca debe ser list o grid.", "invalid_biblioteca_view")
        }
        val agenda = body.str("agenda_view")?.trim()?.lowercase()
        if (agenda != null && agenda !in setOf("list", "calendar", "week")) {
            throw StubError(422, "La vista de agenda debe ser list, calendar o week.", "invalid_agenda_view")
        }
        if (theme == null && library == null && agenda == null) {
            throw StubError(422, "No hay preferencias para guardar.", "empty_preferences")
        }
        theme?.let { prefs.themePreference = it }
        library?.let { prefs.bibliotecaView = it }
        agenda?.let { prefs.agendaView = it }
        ok(json("success" to true, "message" to "Preferencias guardadas.", "preferences" to preferencesJson(prefs)))
    }

    // ---------------------------------------------------------------- plan and billing

    get("api/billing/android-upgrade-options.php") { call ->
        val user = call.user
        val member = store.membership(user.id, store.activeChoirIdOf(user))
            ?: throw StubError(409, "Elegí un coro para ver su plan.", "no_active_choir")
        val choir = store.choirs.getValue(member.choirId)
        val plan = store.planOf(choir)
        val members = store.membersOf(choir.id)
        val storageBytes = store.scores.values.filter { it.libraryChoirId == choir.id }.sumOf { score ->
            (if (score.hasPdf) 2_000L else 0L) + store.tracksOf(score.id).size * 44_144L
        }
        fun capabilitiesOf(p: StubPlan) = json(
            "agenda_base" to p.enabled("agenda_base"),
            "agenda" to p.enabled("agenda"),
            "attendance_qr" to p.enabled("attendance_qr"),
            "agenda_plus" to p.enabled("agenda_plus"),
            "notifications_inbox" to p.enabled("notifications_inbox"),
            "notifications_email" to p.enabled("notifications_email"),
            "notifications_push" to p.enabled("notifications_push"),
        )
        fun limitsOf(p: StubPlan) = json(
            "choirs" to p.maxChoirs,
            "singers" to p.maxChoristers,
            "storage_mb" to p.storageMb,
            "assistants" to p.maxAssistants,
        )
        val notForSale = "Las compras no están disponibles en este entorno de prueba."
        val upgrades = store.plans.values.filter { it.maxChoristers > plan.maxChoristers }
        val canManage = member.role == ROLE_DIRECTOR
        ok(
            json(
                "success" to true,
                "current" to json(
                    "plan_key" to plan.code,
                    "plan_code" to plan.code,
                    "plan_name" to plan.name,
                    "status" to PLAN_STATUS,
                    "source" to "none",
                    "limits" to limitsOf(plan),
                    "usage" to json(
                        "choirs" to store.membershipsOf(user.id).count { it.role == ROLE_DIRECTOR },
                        "singers" to members.count { it.role == ROLE_CHORISTER },
                        "storage_mb" to ((storageBytes + 1_048_575) / 1_048_576).toInt(),
                        "assistants" to members.count { it.role == ROLE_ASSISTANT },
                    ),
                    "capabilities" to capabilitiesOf(plan),
                    "addons" to emptyList<Any>(),
                ),
                "context" to json(
                    "active_choir_id" to choir.id,
                    "role" to member.role,
                    "can_manage_purchases" to canManage,
                    "unavailable_reason" to if (canManage) null else "Solo la dirección del coro puede gestionar el plan.",
                ),
                "recommendation" to upgrades.firstOrNull()?.let {
                    json("product_id" to "${it.code}_mensual", "bundle_key" to it.code, "reason" to "Agenda avanzada y avisos por correo.")
                },
                "products" to upgrades.mapIndexed { index, upgrade ->
                    json(
                        "product_id" to "${upgrade.code}_mensual",
                        "kind" to "subscription",
                        "bundle_key" to upgrade.code,
                        "name" to upgrade.name,
                        "description" to upgrade.description,
                        "tier_rank" to index + 2,
                        "available" to false,
                        "state" to "unavailable",
                        "benefits" to upgrade.features.filter { (code, on) -> on && !plan.enabled(code) }.keys.map { featureName(it) },
                        "capabilities" to capabilitiesOf(upgrade),
                        "limits" to limitsOf(upgrade),
                        "billing_message" to notForSale,
                    )
                },
                "addons" to listOf(
                    json(
                        "product_id" to "almacenamiento_5gb",
                        "kind" to "addon",
                        "addon_key" to "storage_5gb",
                        "name" to "Almacenamiento extra (5 GB)",
                        "description" to "Más espacio para partituras y audios.",
                        "available" to false,
                        "state" to "unavailable",
                        "benefits" to listOf("5 GB adicionales"),
                        "billing_message" to notForSale,
                    ),
                ),
                "billing" to json("provider" to "none", "purchase_enabled" to false, "message" to notForSale),
            ),
        )
    }

    // ---------------------------------------------------------------- support

    post("api/support/create-ticket.php") { call ->
        val user = call.user
        val subject = call.json.str("subject")?.trim().orEmpty()
        val message = call.json.str("message")?.trim().orEmpty()
        if (subject.length < 3) throw StubError(422, "Escribí un asunto de al menos 3 caracteres.", "invalid_subject")
        if (message.length < 10) throw StubError(422, "Contanos un poco más (al menos 10 caracteres).", "invalid_message")
        val activeId = store.activeChoirIdOf(user).takeIf { it > 0 }
        val ticket = StubTicket(store.newId(), user.id, activeId, subject.take(150), message, store.now())
        store.tickets += ticket
        ok(
            json(
                "success" to true,
                "ticket_id" to ticket.id,
                "status" to "open",
                "priority" to "normal",
                "related_plan_code" to activeId?.let { store.planOf(store.choirs.getValue(it)).code },
                "message" to "Recibimos tu consulta (#${ticket.id}). Te respondemos por correo a ${user.email}.",
            ),
        )
    }
}

private fun featureName(code: String): String = when (code) {
    "agenda_plus" -> "Agenda avanzada"
    "notifications_email" -> "Avisos por correo"
    "notifications_push" -> "Notificaciones push"
    "attendance_qr" -> "Asistencia con QR"
    "repertoire" -> "Repertorio"
    else -> code
}
