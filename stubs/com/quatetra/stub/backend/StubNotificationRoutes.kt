// Stand-in for the app's REST backend, which can't be had here: the notification inbox
// (api/notifications/*) and the push device registry. Read, pinned and deleted marks are kept per
// recipient.
package com.quatetra.stub.backend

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
