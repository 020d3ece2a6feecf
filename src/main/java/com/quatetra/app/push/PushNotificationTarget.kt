/*
 * Builds one notification record from any of three inputs: the data map of a Firebase Cloud
 * Messaging message, the extras of an Intent that opened the app, or a deep-link Uri.
 * fromRemoteMessage parses the data map with fromMap, picks an id through a chain of fallbacks,
 * and fills title and text fields from the message's visible notification part. fromIntent tries
 * the extras first, then the Intent's data Uri, then a looser scan of the extras bundle. Each path
 * returns null when it finds no usable integer id. Shared helpers trim values and treat blank
 * strings as absent, so the first non-blank spelling of a key wins.
 */
package com.quatetra.app.push

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage

/**
 * Every field except notificationId defaults to null, so each parser sets only the fields it finds
 * and leaves the rest null.
 */
data class PushNotificationTarget(
    val notificationId: Int,
    val type: String? = null,
    val typeLabel: String? = null,
    val priority: String? = null,
    val priorityLabel: String? = null,
    val title: String? = null,
    val body: String? = null,
    val senderName: String? = null,
    val messageText: String? = null,
    val profileImageUrl: String? = null,
    val choirId: Int? = null,
    val choirName: String? = null,
    val deepLink: String? = null,
    val isRead: Boolean? = null,
    val pinned: Boolean? = null,
    val pinnedAt: String? = null,
    val sentAt: String? = null,
    val createdAt: String? = null,
    val relativeTimeLabel: String? = null,
) {
    fun normalizedDeepLink(): String =
        deepLink
            ?.trim()
            .orEmpty()
            .ifBlank {
                "quatetra://notificaciones/notification/${notificationId}"
            }

    companion object {
        /**
         * fromExtras and fromFirebaseTapFallback look up these keys first and try unprefixed
         * spellings such as "title" or "choir_id" after them.
         */
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_NOTIFICATION_TYPE = "notification_type"
        const val EXTRA_NOTIFICATION_TYPE_LABEL = "notification_type_label"
        const val EXTRA_NOTIFICATION_PRIORITY = "notification_priority"
        const val EXTRA_NOTIFICATION_PRIORITY_LABEL = "notification_priority_label"
        const val EXTRA_NOTIFICATION_TITLE = "notification_title"
        const val EXTRA_NOTIFICATION_BODY = "notification_body"
        const val EXTRA_NOTIFICATION_SENDER_NAME = "notification_sender_name"
        const val EXTRA_NOTIFICATION_MESSAGE_TEXT = "notification_message_text"
        const val EXTRA_NOTIFICATION_PROFILE_IMAGE_URL = "notification_profile_image_url"
        const val EXTRA_NOTIFICATION_CHOIR_ID = "notification_choir_id"
        const val EXTRA_NOTIFICATION_CHOIR_NAME = "notification_choir_name"
        const val EXTRA_NOTIFICATION_DEEP_LINK = "notification_deep_link"

        /**
         * Returns null only when no positive id is found in the data and the message has no
         * messageId.
         */
        fun fromRemoteMessage(message: RemoteMessage): PushNotificationTarget? {
            val fromData = fromMap(message.data)
            // fromMap accepts any integer, so a zero or negative id from it is dropped here. The
            // chain then re-reads the raw "notification_id" entry, and after that uses the
            // absolute hash of messageId. For example, data {"id":"-3"} with no "notification_id"
            // entry falls through to the messageId hash.
            val notificationId = fromData?.notificationId
                ?.takeIf { it > 0 }
                ?: message.data["notification_id"]
                    ?.trim()
                    .orEmpty()
                    .takeIf { it.isNotEmpty() }
                    ?.toIntOrNull()
                    ?.takeIf { it > 0 }
                ?: message.messageId
                    ?.let { Math.abs(it.hashCode()) }
                ?: return null

            // When fromMap found nothing, a bare target with only the id is built. Sender and
            // message text fall back to the visible notification's title and body, the same values
            // used for title and body, so a notification without data fields still shows a sender
            // and a text.
            return (fromData ?: PushNotificationTarget(notificationId)).copy(
                notificationId = notificationId,
                title = fromData?.title.nullIfBlank() ?: message.notification?.title,
                body = fromData?.body.nullIfBlank() ?: message.notification?.body,
                senderName = fromData?.senderName.nullIfBlank() ?: message.notification?.title,
                messageText = fromData?.messageText.nullIfBlank() ?: message.notification?.body,
            )
        }

        /**
         * Tries the sources in a fixed order and keeps the first one that yields a target, so an
         * id found in the extras overrides anything carried in the Uri.
         */
        fun fromIntent(intent: Intent?): PushNotificationTarget? {
            if (intent == null) return null
            return fromExtras(intent) ?: fromUri(intent.data) ?: fromFirebaseTapFallback(intent)
        }

        /**
         * Searches from the most exact source to the loosest. It first reads an Int extra, then
         * string extras under two known keys, then a string in the bundle. Last, it scans every
         * bundle key equal to "notification_id" in any case, or ending in ".notification_id". Only
         * positive values are returned.
         */
        private fun readNotificationIdFromIntent(intent: Intent): Int? {
            // getIntExtra returns the default -1 when the key is missing or holds a non-Int value,
            // so the check below rejects both cases.
            val direct = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
            if (direct > 0) return direct
            listOf(
                EXTRA_NOTIFICATION_ID,
                "google.notification_id",
            ).forEach { key ->
                val raw = intent.getStringExtra(key)?.trim()
                if (!raw.isNullOrEmpty()) {
                    raw.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }
            // Without an extras bundle nothing is left to scan.
            val extras = intent.extras ?: return null
            parseNotificationIdFromBundle(extras)?.let { return it }
            // Bundle key order is not defined, so if several matching keys hold different ids,
            // which one wins is not fixed.
            extras.keySet().forEach { key ->
                if (key.equals(EXTRA_NOTIFICATION_ID, ignoreCase = true) ||
                    key.endsWith(".notification_id")
                ) {
                    // A null value skips only this key; return@forEach moves on to the next key.
                    val v = extras.get(key) ?: return@forEach
                    // Handles values of any type. A Long 7, for example, goes through toString to
                    // "7" and gives 7; text that is not a number gives null.
                    val id = when (v) {
                        is Int -> v
                        is String -> v.trim().toIntOrNull()
                        else -> v.toString().trim().toIntOrNull()
                    }
                    if (id != null && id > 0) return id
                }
            }
            return null
        }

        /**
         * Reads only a String value under the key; an Int stored there, a non-numeric string or a
         * value of zero or less gives null.
         */
        private fun parseNotificationIdFromBundle(bundle: Bundle): Int? {
            bundle.getString(EXTRA_NOTIFICATION_ID)?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let { return it }
            return null
        }

        /**
         * Respaldo para toques en notificaciones mostradas por el SDK de FCM: lee el id y los
         * extras `gcm.notification.*` del bundle.
         */
        private fun fromFirebaseTapFallback(intent: Intent): PushNotificationTarget? {
            // Stops with null when no positive id is found, so the bundle texts below are read
            // only for a known notification.
            val id = readNotificationIdFromIntent(intent) ?: return null
            val ex = intent.extras
            val title = firstString(
                intent.getStringExtra(EXTRA_NOTIFICATION_TITLE),
                bundleString(ex, "title", "gcm.notification.title", EXTRA_NOTIFICATION_TITLE),
            )
            val body = firstString(
                intent.getStringExtra(EXTRA_NOTIFICATION_BODY),
                bundleString(ex, "body", "gcm.notification.body", EXTRA_NOTIFICATION_BODY),
            )
            val sender = firstString(
                intent.getStringExtra(EXTRA_NOTIFICATION_SENDER_NAME),
                bundleString(ex, "sender_name", "gcm.notification.title"),
            )
            val message =
                firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE_TEXT),
                    bundleString(ex, "message_text", "gcm.notification.body"),
                )
            val type = firstString(
                intent.getStringExtra(EXTRA_NOTIFICATION_TYPE),
                bundleString(ex, EXTRA_NOTIFICATION_TYPE, "type"),
            )
            // firstInt skips values that do not parse, so "abc" under the first key and "12" under
            // the second gives 12.
            val choirId =
                firstInt(
                    ex?.getString(EXTRA_NOTIFICATION_CHOIR_ID),
                    ex?.getString("choir_id"),
                )
            val deep = firstString(
                intent.getStringExtra(EXTRA_NOTIFICATION_DEEP_LINK),
                bundleString(ex, "deep_link"),
            )
            // Type labels, priority, choir name, read and pinned state, and timestamps are left
            // null on this path.
            return PushNotificationTarget(
                notificationId = id,
                type = type,
                title = title,
                body = body,
                senderName = sender,
                messageText = message,
                profileImageUrl = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_PROFILE_IMAGE_URL),
                    bundleString(ex, "profile_image_url"),
                ),
                choirId = choirId,
                deepLink = deep,
            )
        }

        /**
         * Returns the first key whose value is a non-blank String, trimmed. Keys holding other
         * types make getString return null and are skipped.
         */
        private fun bundleString(bundle: Bundle?, vararg keys: String): String? {
            if (bundle == null) return null
            keys.forEach { k ->
                val v = bundle.getString(k)?.trim()?.takeIf { it.isNotEmpty() }
                if (v != null) return v
            }
            return null
        }

        /**
         * Works through the keys in order and, for each key, checks the string extra and then the
         * bundle string. A later key is used only when every earlier key gave nothing.
         */
        private fun intentBundleString(intent: Intent, vararg keys: String): String? {
            keys.forEach { k ->
                intent.getStringExtra(k)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
                intent.extras?.getString(k)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            }
            return null
        }

        /**
         * Does not check the id's sign or range, so a query or path value of "0" is accepted as id
         * 0.
         */
        fun fromUri(uri: Uri?): PushNotificationTarget? {
            if (uri == null) return null
            // The query parameter wins over the path. For example,
            // ".../notification/7?notification_id=9" gives 9, while a non-numeric query value
            // falls back to the last path segment.
            val notificationId = uri.getQueryParameter("notification_id")
                ?.trim()
                .orEmpty()
                .takeIf { it.isNotEmpty() }
                ?.toIntOrNull()
                ?: uri.lastPathSegment?.trim()?.toIntOrNull()
                ?: uri.pathSegments.lastOrNull()?.trim()?.toIntOrNull()
                ?: return null

            // type, title, body, choirId, deepLink and pinnedAt are read under a single query name
            // each; the other fields accept the alternate spellings listed.
            return PushNotificationTarget(
                notificationId = notificationId,
                type = uri.getQueryParameter("notification_type")?.trim()?.takeIf { it.isNotEmpty() },
                typeLabel = firstString(
                    uri.getQueryParameter("notification_type_label"),
                    uri.getQueryParameter("type_label"),
                ),
                priority = firstString(
                    uri.getQueryParameter("notification_priority"),
                    uri.getQueryParameter("priority"),
                ),
                priorityLabel = firstString(
                    uri.getQueryParameter("notification_priority_label"),
                    uri.getQueryParameter("priority_label"),
                ),
                title = uri.getQueryParameter("notification_title")?.trim()?.takeIf { it.isNotEmpty() },
                body = uri.getQueryParameter("notification_body")?.trim()?.takeIf { it.isNotEmpty() },
                senderName = firstString(
                    uri.getQueryParameter("notification_sender_name"),
                    uri.getQueryParameter("sender_name"),
                ),
                messageText = firstString(
                    uri.getQueryParameter("notification_message_text"),
                    uri.getQueryParameter("message_text"),
                ),
                profileImageUrl = firstString(
                    uri.getQueryParameter("notification_profile_image_url"),
                    uri.getQueryParameter("profile_image_url"),
                ),
                choirId = uri.getQueryParameter("notification_choir_id")
                    ?.trim()
                    .orEmpty()
                    .takeIf { it.isNotEmpty() }
                    ?.toIntOrNull(),
                choirName = firstString(
                    uri.getQueryParameter("notification_choir_name"),
                    uri.getQueryParameter("choir_name"),
                    uri.getQueryParameter("coro_nombre"),
                    uri.getQueryParameter("choirName"),
                ),
                deepLink = uri.getQueryParameter("notification_deep_link")
                    ?.trim()
                    .takeIf { !it.isNullOrEmpty() },
                isRead = firstBoolean(
                    uri.getQueryParameter("is_read"),
                    uri.getQueryParameter("read"),
                ),
                pinned = firstBoolean(
                    uri.getQueryParameter("pinned"),
                    uri.getQueryParameter("is_pinned"),
                ),
                pinnedAt = uri.getQueryParameter("pinned_at")?.trim()?.takeIf { it.isNotEmpty() },
                sentAt = firstString(
                    uri.getQueryParameter("sent_at"),
                    uri.getQueryParameter("sentAt"),
                ),
                createdAt = firstString(
                    uri.getQueryParameter("created_at"),
                    uri.getQueryParameter("createdAt"),
                ),
                relativeTimeLabel = firstString(
                    uri.getQueryParameter("relative_time_label"),
                    uri.getQueryParameter("relativeTimeLabel"),
                ),
            )
        }

        /**
         * Returns null when the extras hold no positive id. Otherwise each field takes the first
         * non-blank value, trying the prefixed extra name before the unprefixed one.
         */
        private fun fromExtras(intent: Intent): PushNotificationTarget? {
            val notificationId = readNotificationIdFromIntent(intent) ?: return null

            return PushNotificationTarget(
                notificationId = notificationId,
                type = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_TYPE),
                    intentBundleString(intent, EXTRA_NOTIFICATION_TYPE, "type"),
                ).nullIfBlank(),
                typeLabel = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_TYPE_LABEL),
                    intent.getStringExtra("type_label"),
                ),
                priority = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_PRIORITY),
                    intent.getStringExtra("priority"),
                ),
                priorityLabel = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_PRIORITY_LABEL),
                    intent.getStringExtra("priority_label"),
                ),
                title = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_TITLE).nullIfBlank(),
                    intentBundleString(intent, EXTRA_NOTIFICATION_TITLE, "title", "gcm.notification.title"),
                ),
                body = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_BODY).nullIfBlank(),
                    intentBundleString(intent, EXTRA_NOTIFICATION_BODY, "body", "gcm.notification.body"),
                ),
                senderName = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_SENDER_NAME),
                    intent.getStringExtra("sender_name"),
                    intentBundleString(intent, EXTRA_NOTIFICATION_SENDER_NAME, "sender_name", "gcm.notification.title"),
                ),
                messageText = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE_TEXT),
                    intent.getStringExtra("message_text"),
                    intentBundleString(intent, EXTRA_NOTIFICATION_MESSAGE_TEXT, "message_text", "gcm.notification.body"),
                ),
                profileImageUrl = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_PROFILE_IMAGE_URL),
                    intent.getStringExtra("profile_image_url"),
                    intentBundleString(intent, EXTRA_NOTIFICATION_PROFILE_IMAGE_URL, "profile_image_url"),
                ),
                choirId = intent.getStringExtra(EXTRA_NOTIFICATION_CHOIR_ID)
                    ?.trim()
                    .orEmpty()
                    .takeIf { it.isNotEmpty() }
                    ?.toIntOrNull()
                    ?: firstInt(intentBundleString(intent, EXTRA_NOTIFICATION_CHOIR_ID, "choir_id")),
                choirName = firstString(
                    intent.getStringExtra(EXTRA_NOTIFICATION_CHOIR_NAME),
                    intent.getStringExtra("choir_name"),
                    intent.getStringExtra("coro_nombre"),
                    intent.getStringExtra("choirName"),
                ),
                deepLink = intent.getStringExtra(EXTRA_NOTIFICATION_DEEP_LINK)?.trim()?.takeIf { it.isNotEmpty() },
                isRead = firstBoolean(
                    intent.getStringExtra("is_read"),
                    intent.getStringExtra("read"),
                ),
                pinned = firstBoolean(
                    intent.getStringExtra("pinned"),
                    intent.getStringExtra("is_pinned"),
                ),
                pinnedAt = intent.getStringExtra("pinned_at")?.trim()?.takeIf { it.isNotEmpty() },
                sentAt = firstString(
                    intent.getStringExtra("sent_at"),
                    intent.getStringExtra("sentAt"),
                ),
                createdAt = firstString(
                    intent.getStringExtra("created_at"),
                    intent.getStringExtra("createdAt"),
                ),
                relativeTimeLabel = firstString(
                    intent.getStringExtra("relative_time_label"),
                    intent.getStringExtra("relativeTimeLabel"),
                ),
            )
        }

        /**
         * Unlike the intent readers, this tries the unprefixed keys first and the prefixed ones
         * last. The id comes from the first of "notification_id", "notificationId" or "id" that
         * parses, so {"notification_id":"x","id":"5"} gives 5.
         */
        private fun fromMap(data: Map<String, String>): PushNotificationTarget? {
            val notificationId = firstInt(
                data["notification_id"],
                data["notificationId"],
                data["id"],
            ) ?: return null

            return PushNotificationTarget(
                notificationId = notificationId,
                type = firstString(data["type"], data["notification_type"]),
                typeLabel = firstString(data["type_label"], data["notification_type_label"]),
                priority = firstString(data["priority"], data["notification_priority"]),
                priorityLabel = firstString(data["priority_label"], data["notification_priority_label"]),
                title = firstString(data["title"], data["notification_title"]),
                body = firstString(data["body"], data["notification_body"]),
                senderName = firstString(data["sender_name"], data["senderName"], data["notification_sender_name"]),
                messageText = firstString(data["message_text"], data["messageText"], data["notification_message_text"]),
                profileImageUrl = firstString(
                    data["profile_image_url"],
                    data["profileImageUrl"],
                    data["notification_profile_image_url"],
                ),
                choirId = firstInt(
                    data["choir_id"],
                    data["choirId"],
                    data["notification_choir_id"],
                ),
                choirName = firstString(
                    data["choir_name"],
                    data["coro_nombre"],
                    data["choirName"],
                    data["notification_choir_name"],
                ),
                deepLink = firstString(data["deep_link"], data["deepLink"]),
                isRead = firstBoolean(data["is_read"], data["read"]),
                pinned = firstBoolean(data["pinned"], data["is_pinned"]),
                pinnedAt = firstString(data["pinned_at"], data["pinnedAt"]),
                sentAt = firstString(data["sent_at"], data["sentAt"]),
                createdAt = firstString(data["created_at"], data["createdAt"]),
                relativeTimeLabel = firstString(data["relative_time_label"], data["relativeTimeLabel"]),
            )
        }

        /**
         * Skips null and blank entries and trims only the value it picks, so ("  ", " a ") gives
         * "a".
         */
        private fun firstString(vararg values: String?): String? =
            values.firstOrNull { !it.isNullOrBlank() }?.trim()

        /**
         * Treats whitespace-only text the same as null, so callers can chain a fallback with the
         * elvis operator.
         */
        private fun String?.nullIfBlank(): String? =
            this?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * Entries that do not parse are skipped instead of ending the search, so ("x","12") gives
         * 12. Signs are kept, so "-4" gives -4, and a number too large for Int, such as
         * "99999999999", gives null and is skipped.
         */
        private fun firstInt(vararg values: String?): Int? =
            values.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty)?.toIntOrNull() }

        /**
         * Matching ignores case and surrounding spaces and accepts the Spanish yes with or without
         * accent. An unknown word such as "maybe" is skipped, so ("maybe","0") gives false, and a
         * result of null means no entry was recognized.
         */
        private fun firstBoolean(vararg values: String?): Boolean? =
            values.firstNotNullOfOrNull { raw ->
                when (raw?.trim()?.lowercase()) {
                    "1", "true", "yes", "si", "sí" -> true
                    "0", "false", "no" -> false
                    else -> null
                }
            }
    }
}
