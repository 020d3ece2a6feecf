// Stand-in for the app's REST backend, which can't be had here: the notification inbox
// (api/notifications/*) and the push device registry. Read, pinned, archived and deleted marks are
// kept per recipient; a recipient may keep at most PIN_LIMIT notifications pinned.
package com.quatetra.stub.backend

/** How many notifications one recipient may keep pinned; one more answers 422 pin_limit_reached. */
internal const val PIN_LIMIT = 3

internal fun StubRouter.notificationRoutes() {
    /** The user's copies that are still in the inbox, optionally limited to one choir (plus global ones). */
    fun inbox(user: StubUser, choirId: Int?): List<Pair<StubNotification, StubDelivery>> =
        store.deliveries
            .filter { it.userId == user.id && !it.deleted && !it.archived }
            .mapNotNull { delivery -> store.notifications[delivery.notificationId]?.let { it to delivery } }
            .filter { (notification, _) -> choirId == null || notification.choirId == null || notification.choirId == choirId }

    fun unreadCount(user: StubUser, choirId: Int? = null): Int = inbox(user, choirId).count { it.second.readAt == null }

    fun ownDelivery(call: StubCall): Pair<StubNotification, StubDelivery> {
        val id = call.json.int("notification_id", "notificationId", "id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta la notificación.", "missing_notification_id")
        val delivery = store.delivery(id, call.user.id)?.takeIf { !it.deleted }
        val notification = store.notifications[id]
        if (delivery == null || notification == null) throw StubError.notFound("esa notificación")
        return notification to delivery
    }

    get("api/notifications/index.php") { call ->
        val user = call.user
        val choirId = call.queryInt("choir_id")?.takeIf { it > 0 }
        if (choirId != null) store.requireMember(user, choirId)
        val view = call.query["view"]?.trim()?.lowercase()?.ifEmpty { null } ?: "received"
        val now = store.now()
        var rows: List<Pair<StubNotification, StubDelivery?>> = when (view) {
            "received", "inbox", "all" -> inbox(user, choirId)
            "pinned" -> inbox(user, choirId).filter { it.second.pinnedAt != null }
            "unread" -> inbox(user, choirId).filter { it.second.readAt == null }
            "archived" -> store.deliveries
                .filter { it.userId == user.id && it.archived && !it.deleted }
                .mapNotNull { delivery -> store.notifications[delivery.notificationId]?.let { it to delivery } }
            "sent" -> store.notifications.values
                .filter { it.senderUserId == user.id && (choirId == null || it.choirId == choirId) }
                .map { it to store.delivery(it.id, user.id) }
            else -> throw StubError(422, "Vista desconocida: $view.", "invalid_view")
        }
        val wantedId = call.queryInt("notification_id")?.takeIf { it > 0 }
        wantedId?.let { id -> rows = rows.filter { it.first.id == id } }
        call.query["type"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { type -> rows = rows.filter { it.first.type == type } }
        if (call.query["unread"]?.trim()?.lowercase() in setOf("true", "1")) rows = rows.filter { it.second?.readAt == null }
        val limit = call.queryInt("limit")?.coerceIn(1, 200) ?: 50
        val sorted = rows.sortedWith(
            compareByDescending<Pair<StubNotification, StubDelivery?>> { it.second?.pinnedAt != null }
                .thenByDescending { it.first.createdAt }
                .thenByDescending { it.first.id },
        ).take(limit)
        val items = sorted.map { (notification, delivery) -> store.notificationJson(notification, delivery, now) }
        ok(
            json(
                "success" to true,
                "data" to items,
                "unread_count" to unreadCount(user, choirId),
                // Asked for one notification: its pending invitation token, if it carries one.
                "invitation_token" to if (wantedId != null) items.firstOrNull()?.get("invitation_token") else null,
            ),
        )
    }

    post("api/notifications/mark-read.php") { call ->
        val (notification, delivery) = ownDelivery(call)
        if (delivery.readAt == null) delivery.readAt = store.now()
        ok(
            json(
                "success" to true,
                "notification_id" to notification.id,
                "is_read" to true,
                "read_at" to delivery.readAt?.stamp(),
                "unread_count" to unreadCount(call.user),
                "message" to "Notificación marcada como leída.",
            ),
        )
    }

    post("api/notifications/pin.php") { call ->
        val (notification, delivery) = ownDelivery(call)
        val pinned = call.json.bool("pinned", "is_pinned")
            ?: throw StubError(422, "Falta indicar si se fija.", "missing_pinned", mapOf("error_code" to "missing_pinned"))
        if (pinned && delivery.pinnedAt == null) {
            val pinnedCount = store.deliveries.count { it.userId == call.user.id && it.pinnedAt != null && !it.deleted && !it.archived }
            if (pinnedCount >= PIN_LIMIT) {
                throw StubError(
                    422,
                    "Podés fijar hasta $PIN_LIMIT notificaciones. Desfijá una para fijar esta.",
                    "pin_limit_reached",
                    mapOf("error_code" to "pin_limit_reached"),
                )
            }
        }
        delivery.pinnedAt = if (pinned) delivery.pinnedAt ?: store.now() else null
        ok(
            json(
                "success" to true,
                "notification_id" to notification.id,
                "pinned" to pinned,
                "pinned_at" to delivery.pinnedAt?.stamp(),
                "message" to if (pinned) "Notificación fijada." else "Notificación desfijada.",
            ),
        )
    }

    post("api/notifications/delete.php") { call ->
        val (_, delivery) = ownDelivery(call)
        delivery.deleted = true
        delivery.pinnedAt = null
        ok(json("success" to true, "unread_count" to unreadCount(call.user), "message" to "Notificación eliminada."))
    }

    post("api/notifications/archive.php") { call ->
        val (_, delivery) = ownDelivery(call)
        delivery.archived = true
        delivery.pinnedAt = null
        ok(json("success" to true, "ok" to true, "message" to "Notificación archivada."))
    }

    // Undoes a delete (or an archive): the copy goes back to the inbox as it was.
    post("api/notifications/restore.php") { call ->
        val id = call.json.int("notification_id", "notificationId", "id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta la notificación.", "missing_notification_id")
        val delivery = store.delivery(id, call.user.id)?.takeIf { it.deleted || it.archived }
            ?: throw StubError.notFound("esa notificación entre las eliminadas")
        delivery.deleted = false
        delivery.archived = false
        ok(json("success" to true, "unread_count" to unreadCount(call.user), "message" to "Notificación restaurada."))
    }

    // A notice from a director or assistant to their choir: every member (or those of one role),
    // except the sender, gets a copy in the inbox.
    post("api/notifications/create.php") { call ->
        val body = call.json
        val choirId = body.int("choir_id")?.takeIf { it > 0 }
            ?: throw StubError(422, "Falta el coro.", "missing_choir_id")
        val member = store.requireMember(call.user, choirId)
        store.requireFeature(choirId, "notifications_inbox", "Los avisos")
        if (!isManager(member.role)) throw StubError.forbiddenRole("enviar avisos")
        val title = body.str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw StubError(422, "El aviso necesita un título.", "missing_title")
        val text = body.str("body")?.trim().orEmpty()
        if (text.isEmpty()) throw StubError(422, "El aviso necesita un mensaje.", "missing_body")
        val type = body.str("type")?.trim()?.lowercase()?.ifEmpty { null } ?: "notice"
        val targetRole = body.str("target_role")?.trim()?.lowercase()?.ifEmpty { null }
        if (targetRole != null && targetRole !in setOf(ROLE_DIRECTOR, ROLE_ASSISTANT, ROLE_CHORISTER)) {
            throw StubError(422, "Destinatarios desconocidos: $targetRole.", "invalid_target_role")
        }
        val recipients = store.membersOf(choirId)
            .filter { targetRole == null || it.role == targetRole }
            .map { it.userId } - call.user.id
        val choir = store.choirs.getValue(choirId)
        val notification = store.newNotification(type, title, text, choir, call.user.id)
        val delivered = store.notify(notification, if (body.bool("send_internal") != false) recipients else emptyList())
        // Push goes to the recipients' registered devices, when the plan includes it.
        val pushed = if (body.bool("send_push") == true && store.planOf(choir).enabled("notifications_push")) {
            recipients.sumOf { store.pushDevices[it]?.size ?: 0 }
        } else {
            0
        }
        ok(
            json(
                "success" to true,
                "notification_id" to notification.id,
                "delivered" to delivered,
                "push_devices" to pushed,
                "message" to "Aviso enviado a $delivered ${if (delivered == 1) "persona" else "personas"}.",
            ),
        )
    }

    post("api/notifications/register-device.php") { call ->
        val token = call.json.str("token")?.trim().orEmpty()
        if (token.length < 8) throw StubError(422, "El token del dispositivo no es válido.", "invalid_device_token")
        val platform = call.json.str("platform")?.trim()?.lowercase() ?: "android"
        if (platform != "android") throw StubError(422, "Plataforma no soportada: $platform.", "invalid_platform")
        // A device token belongs to one account at a time.
        store.pushDevices.values.forEach { it.remove(token) }
        store.pushDevices.getOrPut(call.user.id) { linkedSetOf() } += token
        ok(json("success" to true, "ok" to true, "status" to "registered", "message" to "Dispositivo registrado para notificaciones."))
    }

    post("api/notifications/unregister-device.php") { call ->
        val token = call.json.str("token")?.trim().orEmpty()
        if (token.isEmpty()) throw StubError(422, "Falta el token del dispositivo.", "invalid_device_token")
        val removed = store.pushDevices[call.user.id]?.remove(token) == true
        ok(
            json(
                "success" to true,
                "ok" to true,
                "status" to if (removed) "unregistered" else "not_registered",
                "message" to if (removed) "Dispositivo dado de baja." else "El dispositivo no estaba registrado.",
            ),
        )
    }
}
