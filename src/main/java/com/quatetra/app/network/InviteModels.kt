package com.quatetra.app.network

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

// ─── URL / display helpers ────────────────────────────────────────────────────

/**
 * Percent-decodes [value] using UTF-8.
 * Falls back to the original string if decoding fails (e.g. malformed sequences).
 */
internal fun decodeInviteUrlPart(value: String): String =
    runCatching {
        // URLDecoder also turns '+' into a space; a malformed '%' escape throws and is caught
        // here.
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    }.getOrElse { value }

/**
 * Returns a user-facing status message for the given invite [status] string.
 * Returns a generic fallback for null, blank, or unknown values.
 */
fun invitationStatusMessage(status: String?): String {
    // Matching ignores case and surrounding whitespace, so " Pending " maps the same as "pending".
    val normalized = status?.trim()?.lowercase().orEmpty()

    // Keep these keys in step with invitationAllowsActions, which treats valid, pending and
    // voice_required as actionable.
    return when (normalized) {
        "valid", "pending" -> "Invitacion pendiente."
        "accepted" -> "Esta invitacion ya fue aceptada."
        "rejected", "cancelled" -> "Esta invitacion ya fue rechazada."
        "expired" -> "Esta invitacion expiro."
        "voice_required" -> "Selecciona tu voz antes de aceptar."
        "already_member" -> "Ya perteneces a este coro."
        "forbidden" -> "Esta invitacion corresponde a otra cuenta."
        "invalid" -> "No pudimos reconocer esta invitacion."
        else -> "No pudimos validar esta invitacion."
    }
}

/**
 * Returns true if the given invite [status] permits accepting/rejecting.
 * Only statuses that represent an actionable (pending) invite qualify.
 */
fun invitationAllowsActions(status: String?): Boolean =
    status?.trim()?.lowercase() in setOf("pending", "valid", "voice_required")

// ─── Image URL normalization ──────────────────────────────────────────────────

/**
 * Normalizes an image URL.
 *
 * Rules applied in order:
 * 1. Blank / null → "" (no image)
 * 2. http:// → https://
 * 3. https:// → as-is
 * 4. content:// / file:// → "" (device-local URIs are discarded)
 * 5. Path starting with "/" → app host + path
 * 6. Anything else → app host + "/" + trimStart('/') of the value
 */
internal fun normalizeQuatetraImageUrl(rawValue: String?): String {
    var value = rawValue?.trim().orEmpty()

    if (value.isBlank()) return ""

    return when {
        value.startsWith("http://", ignoreCase = true) ->
            value.replaceFirst("http://", "https://", ignoreCase = true)

        value.startsWith("https://", ignoreCase = true) ->
            value

        // Device-local content / file URIs are discarded
        value.startsWith("content://", ignoreCase = true) ||
            value.startsWith("file://", ignoreCase = true) ->
            ""

        value.startsWith("/") ->
            "https://app-host.example$value"

        else ->
            "https://app-host.example/${value.trimStart('/')}"
    }
}
