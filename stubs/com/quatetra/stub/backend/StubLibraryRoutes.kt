// Stand-in for the app's REST backend, which can't be had here: the director's library
// (api/biblioteca/*), the choir's repertoire (api/repertorios/*, api/choirs/repertoire.php) and
// the score, audio and QR files under files/.
package com.quatetra.stub.backend

/** The user's membership in their active choir, or 409 when they have not picked one. */
internal fun StubStore.activeMembership(user: StubUser): StubMembership =
    membership(user.id, activeChoirIdOf(user))
        ?: throw StubError(409, "Elegí un coro para continuar.", "no_active_choir")

internal fun StubStore.requireMember(user: StubUser, choirId: Int): StubMembership {
    if (!choirs.containsKey(choirId)) throw StubError.notFound("ese coro")
    return membership(user.id, choirId) ?: throw StubError.notMember()
}

internal fun StubStore.requireFeature(choirId: Int, feature: String, label: String) {
    val plan = planOf(choirs.getValue(choirId))
    if (!plan.enabled(feature)) {
        val upgrade = plans.values.firstOrNull { it.enabled(feature) }
        throw StubError(
            403,
            "$label no está incluido en el plan ${plan.name}.",
            "feature_unavailable",
            mapOf("feature" to feature, "upgrade_plan" to upgrade?.code),
        )
    }
}

/** Works the user may assign or share: their choir libraries' (as director) and those shared with them. */
private fun StubStore.canManageScore(user: StubUser, score: StubScore): Boolean =
    membership(user.id, score.libraryChoirId)?.role == ROLE_DIRECTOR ||
        shares.any { it.scoreId == score.id && it.userId == user.id && it.permission == "assign" }

/** Anyone in a choir the work is assigned to may download it, as may those who manage it. */
private fun StubStore.canOpenScore(user: StubUser, score: StubScore): Boolean =
    canManageScore(user, score) ||
        membership(user.id, score.libraryChoirId) != null ||
        assignmentsOfScore(score.id).any { membership(user.id, it.choirId) != null }

internal fun StubRouter.libraryRoutes() {
    get("api/biblioteca/index.php") { call ->
        val user = call.user
        val member = store.activeMembership(user)
        if (member.role != ROLE_DIRECTOR) throw StubError.forbiddenRole("gestionar la biblioteca")
        store.requireFeature(member.choirId, "repertoire", "El repertorio")
        val choirId = member.choirId
        val library = store.scores.values.filter { it.libraryChoirId == choirId }.sortedBy { foldForSearch(it.title) }
        val shared = store.shares.filter { it.userId == user.id }
            .mapNotNull { store.scores[it.scoreId] }
            .filter { it.libraryChoirId != choirId }
            .distinctBy { it.id }
        val folders = store.folders.filter { it.choirId == choirId }.sortedBy { foldForSearch(it.name) }.map { folder ->
            json(
                "id" to folder.id,
                "nombre" to folder.name,
                "name" to folder.name,
                "items" to library.filter { it.folderId == folder.id }.map { store.scoreItemJson(call, it, user, choirId) },
            )
        }
        val loose = (library.filter { store.folder(it.folderId) == null } + shared).map { store.scoreItemJson(call, it, user, choirId) }
        ok(json("success" to true, "carpetas" to folders, "sin_carpeta" to loose))
    }

    get("api/biblioteca/share-users.php") { call ->
        val user = call.user
        val member = store.activeMembership(user)
        if (member.role != ROLE_DIRECTOR) throw StubError.forbiddenRole("compartir obras")
        val query = call.query["q"]?.trim().orEmpty()
        if (query.length < 2) throw StubError(422, "Escribí al menos 2 letras para buscar.", "query_too_short")
        val needle = foldForSearch(query)
        val found = store.users.values
            .filter { it.id != user.id && it.emailVerifiedAt != null }
            .filter { foldForSearch(it.displayName).contains(needle) || it.email.lowercase().contains(needle) }
            .sortedBy { foldForSearch(it.displayName) }
            .take(20)
            .map {
                json(
                    "id" to it.id,
                    "name" to it.displayName,
                    "email" to it.email,
                    "initial" to it.firstName.take(1).uppercase(),
                )
            }
        ok(json("success" to true, "users" to found))
    }

    post("api/biblioteca/assignment-toggle.php") { call ->
        val user = call.user
        val body = call.json
        val scoreId = body.int("score_id", "scoreId")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta la obra.", "missing_score_id")
        val score = store.scores[scoreId] ?: throw StubError.notFound("esa obra")
        if (!store.canManageScore(user, score)) throw StubError.forbiddenRole("asignar esta obra")
        val entries = body.objects("assignments", "choirs")
        if (entries.isEmpty()) throw StubError(422, "Elegí al menos un coro.", "missing_assignments")
        val sendNotification = body.bool("send_notification", "notify_internal") ?: true
        val now = store.now()
        val results = mutableListOf<Json>()
        val warnings = mutableListOf<String>()
        var notificationsSent = 0
        entries.forEach { entry ->
            val choirId = entry.int("choir_id", "coro_id")?.takeIf { it > 0 }
                ?: throw StubError(422, "Falta el coro de una asignación.", "missing_choir_id")
            val choir = store.choirs[choirId] ?: throw StubError.notFound("el coro $choirId")
            if (store.membership(user.id, choirId)?.role != ROLE_DIRECTOR) {
                throw StubError.forbiddenRole("asignar obras en ${choir.name}")
            }
            val assigned = entry.bool("assigned", "selected") ?: true
            val repertoireId = entry.int("repertoire_id")?.takeIf { it > 0 }
            val repertoire = repertoireId?.let { store.repertoires[it] }
            if (repertoireId != null && (repertoire == null || repertoire.choirId != choirId)) {
                throw StubError(422, "El repertorio elegido no pertenece a ${choir.name}.", "invalid_repertoire")
            }
            val existing = store.assignments.firstOrNull { it.scoreId == scoreId && it.choirId == choirId }
            if (assigned) {
                val plan = store.planOf(choir)
                if (existing == null && store.assignmentsOf(choirId).size >= plan.maxScores) {
                    throw StubError(403, "El plan ${plan.name} permite hasta ${plan.maxScores} obras por coro.", "plan_limit", mapOf("feature" to "repertoire", "upgrade_plan" to "coro_pro"))
                }
                val assignment = existing?.also { it.repertoireId = repertoireId }
                    ?: StubAssignment(store.newId(), scoreId, choirId, repertoireId, now).also { store.assignments += it }
                if (existing != null && existing.repertoireId == repertoireId) {
                    warnings += "«${score.title}» ya estaba en ${choir.name}."
                }
                if (sendNotification) {
                    val where = repertoire?.name?.let { "«$it»" } ?: choir.name
                    notificationsSent += store.notify(
                        store.newNotification("repertoire", "Nueva obra en el repertorio", "Se agregó «${score.title}» a $where.", choir, user.id, now),
                        store.membersOf(choirId).map { it.userId } - user.id,
                    )
                }
                results += json("score_id" to scoreId, "choir_id" to choirId, "assigned" to true, "repertoire_id" to assignment.repertoireId)
            } else {
                if (existing != null) {
                    store.assignments.remove(existing)
                    store.favorites.removeAll { it.second == existing.id }
                } else {
                    warnings += "«${score.title}» no estaba asignada a ${choir.name}."
                }
                results += json("score_id" to scoreId, "choir_id" to choirId, "assigned" to false)
            }
        }
        val anyAssigned = results.any { it["assigned"] == true }
        ok(
            json(
                "success" to true,
                "message" to if (anyAssigned) "Asignamos «${score.title}»." else "Quitamos «${score.title}» del repertorio.",
                "assignment" to results.firstOrNull(),
                "assignments" to results,
                "warnings" to warnings,
                "notifications_sent" to notificationsSent,
                "notification_skipped_reason" to when {
                    !anyAssigned -> "no_new_assignment"
                    !sendNotification -> "send_notification_false"
                    notificationsSent == 0 -> "no_recipients"
                    else -> null
                },
            ),
        )
    }

    post("api/biblioteca/share.php") { call ->
        val user = call.user
        val body = call.json
        val itemType = body.str("item_type", "target_type")?.trim()?.lowercase() ?: "work"
        if (itemType !in setOf("work", "score", "partitura", "obra")) {
            throw StubError(422, "Solo se pueden compartir obras.", "invalid_item_type")
        }
        val scoreId = body.int("item_id", "target_id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta la obra.", "missing_item_id")
        val score = store.scores[scoreId] ?: throw StubError.notFound("esa obra")
        if (!store.canManageScore(user, score)) throw StubError.forbiddenRole("compartir esta obra")
        val userIds = body.ints("user_ids", "targetUserIds").filter { it > 0 }.distinct()
        if (userIds.isEmpty()) throw StubError(422, "Elegí al menos una persona.", "missing_user_ids")
        val targets = userIds.map { id -> store.users[id] ?: throw StubError.notFound("a la persona $id") }
        if (targets.any { it.id == user.id }) throw StubError(422, "No podés compartir una obra con vos.", "self_share")
        val permission = body.str("permission", "mode")?.trim()?.lowercase() ?: "assign"
        if (permission !in setOf("assign", "view")) throw StubError(422, "Permiso desconocido: $permission.", "invalid_permission")
        val sendNotification = body.bool("send_notification") ?: true
        val now = store.now()
        val newTargets = targets.filter { target -> store.shares.none { it.scoreId == scoreId && it.userId == target.id } }
        newTargets.forEach { store.shares += StubShare(store.newId(), scoreId, it.id, user.id, permission, now) }
        store.shares.filter { it.scoreId == scoreId && it.userId in userIds }.forEach { share ->
            if (share.permission != permission) {
                store.shares.remove(share)
                store.shares += StubShare(share.id, scoreId, share.userId, user.id, permission, share.createdAt)
            }
        }
        val sent = if (sendNotification && newTargets.isNotEmpty()) {
            store.notify(
                store.newNotification("repertoire", "Te compartieron una obra", "${user.displayName} compartió «${score.title}» con vos.", null, user.id, now),
                newTargets.map { it.id },
            )
        } else {
            0
        }
        ok(
            json(
                "success" to true,
                "message" to if (targets.size == 1) "Compartiste «${score.title}» con ${targets.first().displayName}." else "Compartiste «${score.title}» con ${targets.size} personas.",
                "notifications_sent" to sent,
                "notification_skipped_reason" to when {
                    !sendNotification -> "send_notification_false"
                    newTargets.isEmpty() -> "already_shared"
                    else -> null
                },
            ),
        )
    }

    get("api/choirs/repertoire.php") { call ->
        val user = call.user
        val choirId = call.requireQueryInt("choir_id")
        val member = store.requireMember(user, choirId)
        store.requireFeature(choirId, "repertoire", "El repertorio")
        val list = store.repertoires.values.filter { it.choirId == choirId }
            .filter { it.isActive || member.role == ROLE_DIRECTOR }
            .sortedBy { it.createdAt }
            .map { store.choirRepertoireJson(it, member.role) }
        ok(json("success" to true, "data" to list))
    }

    get("api/repertorios/index.php") { call ->
        val user = call.user
        val choirId = call.requireQueryInt("choir_id")
        val member = store.requireMember(user, choirId)
        store.requireFeature(choirId, "repertoire", "El repertorio")
        val director = member.role == ROLE_DIRECTOR
        val visible = store.repertoires.values.filter { it.choirId == choirId && (it.isActive || director) }
        val items = store.assignmentsOf(choirId)
            .filter { assignment -> assignment.repertoireId == null || visible.any { it.id == assignment.repertoireId } }
            .mapNotNull { store.scores[it.scoreId] }
            .sortedBy { foldForSearch(it.title) }
            .map { store.scoreItemJson(call, it, user, choirId) }
        ok(
            json(
                "success" to true,
                "data" to json(
                    "choir_id" to choirId,
                    "coro_id" to choirId,
                    "repertoires" to visible.sortedBy { it.createdAt }.map { store.choirRepertoireJson(it, member.role) },
                    "items" to items,
                    "filters" to json("favorites" to true, "repertoires" to visible.isNotEmpty(), "search" to ""),
                    "capabilities" to json(
                        "can_create_repertoire" to director,
                        "can_assign" to director,
                        "can_manage_visibility" to director,
                        "can_toggle_favorite" to true,
                    ),
                ),
            ),
        )
    }

    post("api/repertorios/favorite.php") { call ->
        val user = call.user
        val body = call.json
        val assignmentId = body.int("assignment_id", "assignmentId")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta la asignación.", "missing_assignment_id")
        val favorite = body.bool("favorite") ?: throw StubError(422, "Falta indicar si es favorita.", "missing_favorite")
        val assignment = store.assignments.firstOrNull { it.id == assignmentId } ?: throw StubError.notFound("esa obra en el repertorio")
        val choirId = body.int("choir_id", "choirId")?.takeIf { it > 0 }
        if (choirId != null && choirId != assignment.choirId) {
            throw StubError(422, "La obra no pertenece a ese coro.", "choir_mismatch")
        }
        store.requireMember(user, assignment.choirId)
        val key = user.id to assignmentId
        if (favorite) store.favorites += key else store.favorites -= key
        val title = store.scores[assignment.scoreId]?.title.orEmpty()
        ok(
            json(
                "success" to true,
                "ok" to true,
                "assignment_id" to assignmentId,
                "favorite" to (key in store.favorites),
                "message" to if (favorite) "«$title» está en tus favoritas." else "Quitaste «$title» de tus favoritas.",
            ),
        )
    }
}

internal fun StubRouter.fileRoutes() {
    getPrefix("files/scores/", StubAuth.FILE) { call ->
        val score = call.path.removePrefix("files/scores/").substringBefore('/').toIntOrNull()?.let { store.scores[it] }
        if (score == null || !score.hasPdf || call.path != scorePdfPath(score)) throw StubError.notFound("el archivo")
        call.currentUser?.let { if (!store.canOpenScore(it, score)) throw StubError.forbiddenRole("descargar esta obra") }
        val bytes = store.fileCache.getOrPut("score:${score.id}") {
            StubMedia.scorePdf(score.title, score.composer, "Quatetra - partitura de ensayo #${score.id}")
        }
        fileReply(bytes, "application/pdf", call.path.substringAfterLast('/'))
    }

    getPrefix("files/tracks/", StubAuth.FILE) { call ->
        val track = call.path.removePrefix("files/tracks/").substringBefore('/').toIntOrNull()
            ?.let { id -> store.tracks.firstOrNull { it.id == id } }
        val score = track?.let { store.scores[it.scoreId] }
        if (track == null || score == null || call.path != trackPath(score, track)) throw StubError.notFound("el archivo")
        call.currentUser?.let { if (!store.canOpenScore(it, score)) throw StubError.forbiddenRole("descargar esta obra") }
        val bytes = store.fileCache.getOrPut("track:${track.id}") { StubMedia.sineWav(track.frequencyHz) }
        fileReply(bytes, "audio/wav", call.path.substringAfterLast('/'))
    }

    getPrefix("files/qr/", StubAuth.FILE) { call ->
        val token = call.path.removePrefix("files/qr/").removeSuffix(".png")
        val event = store.events.values.firstOrNull { it.qrToken == token } ?: throw StubError.notFound("ese QR")
        val bytes = store.fileCache.getOrPut("qr:$token") { StubMedia.qrLikePng(checkinPath(token)) }
        call.currentUser?.let { store.requireMember(it, event.choirId) }
        fileReply(bytes, "image/png", "qr-${event.id}.png")
    }
}

internal fun checkinPath(token: String): String = "asistencia/checkin?token=$token"

private fun fileReply(bytes: ByteArray, contentType: String, fileName: String): StubReply =
    StubReply(
        200,
        bytes,
        contentType,
        mapOf(
            "Content-Disposition" to listOf("inline; filename=\"$fileName\""),
            "Cache-Control" to listOf("private, max-age=3600"),
        ),
    )
