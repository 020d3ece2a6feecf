/*
 * Decides whether a 403 response means the user has lost access to a choir, and builds the text
 * and key used to report that. analyzeChoirAccessForbidden runs an ordered chain of checks and
 * returns at the first one that decides: status code, excluded paths, choir scoping, the QR
 * exclusion, subscription evidence, an empty body, then keyword matching. Every text comparison
 * goes through normalizedForMatching, applied to both the evidence and the keywords. The two
 * recovery methods do not depend on the analysis result.
 */
package com.quatetra.app.network

import java.text.Normalizer

data class ForbiddenApiEvent(
    val method: String,
    val path: String,
    val requestChoirId: Int? = null,
    val requestDependsOnChoirContext: Boolean = false,
    val responseCode: Int = 403,
    val responseMessage: String? = null,
    val responseBody: String? = null,
) {
    /**
     * Keeps only the verdict and drops the reason code.
     */
    fun isChoirAccessForbidden(): Boolean = analyzeChoirAccessForbidden().isChoirRelated

    /**
     * For example, a 403 on "/api/agenda/list.php" with no message or body is choir-scoped by path
     * and gives (true, "empty_body_on_choir_endpoint").
     */
    fun analyzeChoirAccessForbidden(): ForbiddenChoirAccessAnalysis {
        if (responseCode != 403) {
            return ForbiddenChoirAccessAnalysis(false, "non_403_response")
        }
        val normalizedPath = path.trim().lowercase()
        if (normalizedPath.isBlank()) {
            return ForbiddenChoirAccessAnalysis(false, "blank_path")
        }
        // This runs before the scoping check, so a choirId or a choir-context flag cannot bring
        // auth or profile-update paths back in.
        if (isExplicitlyExcludedPath(normalizedPath)) {
            return ForbiddenChoirAccessAnalysis(false, "excluded_path")
        }
        val choirRelatedPath =
            requestDependsOnChoirContext || requestChoirId != null || isChoirContextPath(normalizedPath)
        if (!choirRelatedPath) {
            return ForbiddenChoirAccessAnalysis(false, "request_not_choir_scoped")
        }
        // QR attendance paths match the "/api/attendance/" fragment, so they need this separate
        // exclusion to return false.
        if (isWorkspaceRecoveryExcludedPath(normalizedPath)) {
            return ForbiddenChoirAccessAnalysis(false, "recovery_excluded_path")
        }

        val normalizedMessage = normalizedEvidenceText()
        // Gate evidence wins over the keywords: a body that holds both "subscription_blocked" and
        // "coro activo" returns false.
        if (normalizedMessage.isNotBlank() && looksLikeSubscriptionOrFeature403(normalizedMessage)) {
            return ForbiddenChoirAccessAnalysis(false, "subscription_or_feature_gate")
        }
        // With no evidence text, a choir-scoped 403 is treated as lost access.
        if (normalizedMessage.isBlank()) {
            return ForbiddenChoirAccessAnalysis(true, "empty_body_on_choir_endpoint")
        }
        // Each keyword is normalized before the check, so both spellings of "membresia" match. The
        // first match in list order supplies the reason text.
        val matchedKeyword = listOf(
            "acceso a ese coro",
            "acceso a este coro",
            "no tienes acceso a ese coro",
            "no tenes acceso a ese coro",
            "no tienes acceso a este coro",
            "no tenes acceso a este coro",
            "coro activo",
            "active choir",
            "no perteneces actualmente",
            "sin membresia",
            "sin membres\u00eda",
            "membership revoked",
            "membership_removed",
        ).firstOrNull { keyword ->
            normalizedMessage.contains(keyword.normalizedForMatching())
        }
        if (matchedKeyword != null) {
            return ForbiddenChoirAccessAnalysis(true, "matched_keyword:$matchedKeyword")
        }
        return ForbiddenChoirAccessAnalysis(false, "message_not_choir_related")
    }

    fun recoveryMessage(hasChoirsAvailable: Boolean): String {
        return if (hasChoirsAvailable) {
            "Ya no tenes acceso a este coro. Actualizamos tu coro activo."
        } else {
            "No perteneces actualmente a ningun coro."
        }
    }

    fun recoveryNoticeKey(hasChoirsAvailable: Boolean): String {
        // The evidence is normalized first and then cut to 96 characters, and blank evidence
        // becomes "empty".
        val evidence = normalizedEvidenceText().take(96).ifBlank { "empty" }
        // For example, " get ", "/API/Agenda/", choirId 12, no flag, choirs available and no
        // message gives "GET|/api/agenda/|12|generic|choirs-available|empty". A null choirId
        // leaves that field empty.
        return buildString {
            append(method.trim().uppercase())
            append('|')
            append(path.trim().lowercase())
            append('|')
            append(requestChoirId?.toString().orEmpty())
            append('|')
            append(if (requestDependsOnChoirContext) "choir-context" else "generic")
            append('|')
            append(if (hasChoirsAvailable) "choirs-available" else "no-choirs")
            append('|')
            append(evidence)
        }
    }

    private fun normalizedEvidenceText(): String {
        // The message comes before the body, and a null part is skipped.
        return listOfNotNull(responseMessage, responseBody).joinToString(" ").normalizedForMatching()
    }

    private fun isExplicitlyExcludedPath(normalizedPath: String): Boolean {
        return normalizedPath.contains("/api/auth/") ||
            normalizedPath.contains("/api/me/update.php")
    }

    private fun isWorkspaceRecoveryExcludedPath(normalizedPath: String): Boolean {
        return normalizedPath.contains("/attendance/qr-scan.php") ||
            normalizedPath.contains("/attendance/qr-generate.php")
    }

    private fun looksLikeSubscriptionOrFeature403(evidence: String): Boolean {
        if (evidence.contains("subscription_blocked")) return true
        if (evidence.contains("feature_unavailable")) return true
        if (evidence.contains("\"upgrade_plan\"") || evidence.contains("'upgrade_plan'")) return true
        // Whitespace is already collapsed to single spaces, so these two forms cover the feature
        // value with and without a space after the colon.
        return evidence.contains("\"feature\":\"attendance_qr") ||
            evidence.contains("\"feature\": \"attendance_qr")
    }

    companion object {
        /**
         * Each fragment is matched as a substring anywhere in the path.
         */
        private val choirScopedPathFragments = listOf(
            "/api/me/index.php",
            "/api/me/choirs.php",
            "/api/me/active-choir.php",
            "/api/me/permissions.php",
            "/api/me/plan.php",
            "/api/agenda/",
            "/api/attendance/",
            "/api/choirs/",
            "/api/scores/",
            "/api/team/",
        )

        /**
         * Trims and lowercases the path itself, and returns false for auth and profile-update
         * paths even when they would match a fragment.
         */
        internal fun isChoirContextPath(path: String): Boolean {
            val normalizedPath = path.trim().lowercase()
            if (normalizedPath.isBlank()) {
                return false
            }
            if (normalizedPath.contains("/api/auth/") || normalizedPath.contains("/api/me/update.php")) {
                return false
            }
            return choirScopedPathFragments.any(normalizedPath::contains)
        }
    }
}

// Strips diacritics, lowercases and collapses whitespace so text can be compared loosely.
internal fun String.normalizedForMatching(): String {
    // NFD splits accented letters into a base letter and combining marks, which \p{Mn} then
    // removes, so "membresía" becomes "membresia".
    return Normalizer
        .normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase()
        .replace(Regex("\\s+"), " ")
        .trim()
}
