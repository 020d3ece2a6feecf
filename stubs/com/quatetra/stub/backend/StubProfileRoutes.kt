// Stand-in for the app's REST backend, which can't be had here: editing the signed-in user's
// profile (api/me/update.php, multipart: name and photo), serving the profile photos, and the
// metrics of the choirs the user directs (api/metrics/index.php).
package com.quatetra.stub.backend

internal fun StubRouter.profileRoutes() {
    post("api/me/update.php") { call ->
        val user = call.user
        val parts = call.multipartParts()
        val name = parts["name"]?.text()?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
        if (name.length < 2) throw StubError(422, "Ingresá un nombre de al menos 2 caracteres.", "validation_error")
        if (name.length > 80) throw StubError(422, "El nombre puede tener hasta 80 caracteres.", "validation_error")
        val removeImage = parts["remove_profile_image"]?.text()?.trim() in setOf("1", "true")
        val image = parts["profile_image"]?.bytes
        if (image != null) {
            val isJpeg = image.size > 3 && image[0] == 0xFF.toByte() && image[1] == 0xD8.toByte()
            val isPng = image.size > 8 && image[0] == 0x89.toByte() && image[1] == 'P'.code.toByte()
            if (!isJpeg && !isPng) throw StubError(422, "La foto debe ser JPG o PNG.", "invalid_image")
            val path = "files/profiles/${user.id}/foto-${store.newId()}.${if (isJpeg) "jpg" else "png"}"
            store.fileCache[path] = image
            user.photoUrl = call.fileUrl(path)
        } else if (removeImage) {
            user.photoUrl = null
        }
        user.firstName = name.substringBefore(' ')
        user.lastName = name.substringAfter(' ', "")
        ok(
            json(
                "success" to true,
                "status" to "updated",
                "message" to "Guardamos los cambios de tu perfil.",
                "user" to store.userJson(user),
                "active_choir_id" to store.activeChoirIdOf(user).takeIf { it > 0 },
            ),
        )
    }

    getPrefix("files/profiles/", StubAuth.FILE) { call ->
        val bytes = store.fileCache[call.path] ?: throw StubError.notFound("la foto")
        StubReply(200, bytes, if (call.path.endsWith(".png")) "image/png" else "image/jpeg")
    }

    get("api/metrics/index.php") { call ->
        val user = call.user
        val member = store.membership(user.id, store.activeChoirIdOf(user))
            ?: throw StubError(409, "Elegí un coro para ver sus métricas.", "no_active_choir")
        if (member.role != ROLE_DIRECTOR) {
            throw StubError(403, "Las métricas son para la dirección del coro.", "role_not_allowed")
        }
        val choirId = member.choirId
        val now = store.now()
        // Everyone but the director is expected at an event; whoever has no present mark is absent.
        val expected = store.membersOf(choirId).count { it.role != ROLE_DIRECTOR }
        val held = store.events.values.filter { it.choirId == choirId && !it.startsAt.isAfter(now) }
            .sortedByDescending { it.startsAt }
        fun presentsAt(event: StubEvent) = store.attendance.count { it.eventId == event.id && it.present }
        val presents = held.sumOf { presentsAt(it) }
        val absents = held.sumOf { (expected - presentsAt(it)).coerceAtLeast(0) }
        val directed = store.membershipsOf(user.id).filter { it.role == ROLE_DIRECTOR }
        val choirName = store.choirs.getValue(choirId).name
        val data = json(
            "type" to "director",
            "message" to "Actividad de $choirName.",
            "counts" to json(
                "coros" to directed.size,
                "repertorios" to store.repertoires.values.count { it.choirId == choirId },
                "partituras" to store.scores.values.count { it.libraryChoirId == choirId },
            ),
            "attendance" to json(
                "total_events" to held.size,
                "presents" to presents,
                "absents" to absents,
                "rate" to if (presents + absents > 0) Math.round(presents * 100.0 / (presents + absents)).toInt() else 0,
            ),
            "latest_events" to held.take(5).map { event ->
                json(
                    "id" to event.id,
                    "title" to event.title,
                    "starts_at" to event.startsAt.stamp(),
                    "choir_name" to choirName,
                    "presents" to presentsAt(event),
                    "absents" to (expected - presentsAt(event)).coerceAtLeast(0),
                )
            },
            "coros_activity" to directed.map { membership ->
                json(
                    "id" to membership.choirId,
                    "name" to store.choirs.getValue(membership.choirId).name,
                    "repertorio_count" to store.repertoires.values.count { it.choirId == membership.choirId },
                    "member_count" to store.membersOf(membership.choirId).size,
                )
            },
        )
        ok(json("success" to true, "data" to data))
    }
}
