/*
 * Turns server-relative paths into absolute URLs against ApiClient.baseHttpUrl(), builds app page
 * URLs with query parameters, and tells whether a URL points at the API host. resolve and
 * buildAppUrl fall back to returning their input when no base URL is set or resolution fails.
 */
package com.quatetra.app.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object AppUrlResolver {
    /**
     * Absolutiza paths relativos del servidor usando la base configurada de la API.
     * Deja intactas URLs absolutas y esquemas locales.
     */
    fun resolve(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return ""

        if (
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("content://", ignoreCase = true) ||
            trimmed.startsWith("file://", ignoreCase = true) ||
            trimmed.startsWith("about:", ignoreCase = true) ||
            trimmed.startsWith("blob:", ignoreCase = true) ||
            trimmed.startsWith("data:", ignoreCase = true)
        ) {
            return trimmed
        }

        val baseHttpUrl = ApiClient.baseHttpUrl() ?: return trimmed
        val normalizedPath = if (trimmed.startsWith("/")) trimmed else trimmed.trimStart('/')
        return baseHttpUrl.resolve(normalizedPath)?.toString() ?: trimmed
    }

    fun buildAppUrl(path: String, query: Map<String, String?> = emptyMap()): String {
        val baseHttpUrl = ApiClient.baseHttpUrl() ?: return path
        // The leading slash is removed, so the path always resolves under the base's directory.
        val resolved = baseHttpUrl.resolve(path.trim().removePrefix("/"))?.newBuilder()
            ?: return path
        // Any query already present in path is cleared, and blank or null values are dropped, so
        // only non-empty map entries appear.
        resolved.query(null)
        query.forEach { (key, value) ->
            if (!value.isNullOrBlank()) {
                resolved.addQueryParameter(key, value)
            }
        }
        return resolved.build().toString()
    }

    fun buildScoreViewerUrl(scoreId: Int, choirId: Int? = null): String {
        return buildAppUrl(
            path = "pages/viewer.php",
            query = mapOf(
                "partitura_id" to scoreId.toString(),
                "coro_id" to choirId?.takeIf { it > 0 }?.toString()
            )
        )
    }

    fun isAppHost(rawUrl: String): Boolean {
        // Relative input resolves onto the base host, so it always counts as an app URL.
        val url = resolve(rawUrl).toHttpUrlOrNull() ?: return false
        val baseHost = ApiClient.baseHttpUrl()?.host ?: return false
        return url.host.equals(baseHost, ignoreCase = true)
    }
}
