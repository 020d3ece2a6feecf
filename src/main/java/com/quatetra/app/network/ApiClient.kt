/*
 * Wraps the app's single HTTP stack (OkHttp with Retrofit) and the session state it depends on: an
 * in-memory access token, an application context, cookies persisted as JSON in SharedPreferences,
 * and a device ID with an optional test prefix. Every request passes through interceptors that add
 * auth and language headers, clear the session on a 401 outside auth paths, and classify 403
 * responses for choir context, with callbacks posted to the main thread. initialize must run
 * before anything that touches preferences; until then those calls return empty, false or do
 * nothing. Error bodies from failed Retrofit calls are parsed into ApiMessageResponse.
 */
package com.quatetra.app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.quatetra.app.screens.AndroidUpgradeOptionsResponse
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Read once when the object is first touched. Retrofit rejects a base URL whose path does not
     * end in a slash, so an override must keep the trailing slash.
     */
    private val BASE_URL = System.getProperty("quatetra.baseUrl") ?: "https://choirs.example/"
    private const val COOKIE_PREFS = "quatetra_cookies"
    private const val COOKIE_KEY = "cookies_json"
    private const val DEVICE_PREFS = "quatetra_device"
    private const val DEVICE_ID_KEY = "device_id"
    private const val DEVICE_TEST_MODE_KEY = "qr_test_device"
    private const val TEST_DEVICE_PREFIX = "mf-test-"

    /**
     * Stays null until initialize; every preference-backed member checks it first and bails out.
     */
    private var appContext: Context? = null
    /**
     * Empty means no session: auth headers are omitted, stored cookies are not sent, and a 401
     * does not fire the expiry callback.
     */
    private var accessToken: String = ""
    /**
     * The JVM setter is renamed so it does not clash with the setSessionExpiredCallback function,
     * which would otherwise have the same JVM signature.
     */
    @set:JvmName("assignSessionExpiredCallback") var sessionExpiredCallback: (() -> Unit)? = null
    /**
     * Delegates to the public property, so the interceptor and both setters share one storage
     * slot.
     */
    private var onSessionExpired by ::sessionExpiredCallback
    @set:JvmName("assignForbiddenChoirContextCallback") var forbiddenChoirContextCallback: ((ForbiddenApiEvent) -> Unit)? = null
    private var onForbiddenChoirContext by ::forbiddenChoirContextCallback

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    var token: String
        get() = accessToken
        set(value) {
            // Trimming keeps stray whitespace out of the headers, e.g. " abc\n" is stored as
            // "abc".
            accessToken = value.trim()
        }

    fun baseUrl(): String = BASE_URL

    fun baseHttpUrl(): HttpUrl? = BASE_URL.toHttpUrlOrNull()

    /**
     * Any saved ID is reconciled with the current test flag and rewritten if that changed it. For
     * example, with the flag on, a saved "1234" becomes "mf-test-1234" and is stored. With nothing
     * saved, a new random UUID is normalized and stored.
     */
    fun getOrCreateDeviceId(): String {
        val context = appContext ?: return ""
        val prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
        val testMode = prefs.getBoolean(DEVICE_TEST_MODE_KEY, false)
        val saved = prefs.getString(DEVICE_ID_KEY, null)?.trim().orEmpty()
        if (saved.isNotBlank()) {
            val normalized = normalizeDeviceIdForMode(saved, testMode)
            if (normalized != saved) {
                prefs.edit().putString(DEVICE_ID_KEY, normalized).apply()
            }
            return normalized
        }
        val generated = normalizeDeviceIdForMode(UUID.randomUUID().toString(), testMode)
        prefs.edit().putString(DEVICE_ID_KEY, generated).apply()
        return generated
    }

    /**
     * A saved ID that carries the prefix counts as test mode even when the boolean flag is false.
     */
    fun isQrTestDeviceEnabled(): Boolean {
        val context = appContext ?: return false
        val prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(DEVICE_ID_KEY, null)?.trim().orEmpty()
        return prefs.getBoolean(DEVICE_TEST_MODE_KEY, false) ||
            saved.startsWith(TEST_DEVICE_PREFIX, ignoreCase = true)
    }

    /**
     * The result comes from isQrTestDeviceEnabled alone.
     */
    fun isGodQrTestModeActive(userRole: String): Boolean = isQrTestDeviceEnabled()

    fun setQrTestDeviceEnabled(enabled: Boolean) {
        val context = appContext ?: return
        val prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
        // Without a saved ID a fresh UUID is used, so toggling the flag also creates and stores an
        // ID.
        val currentDeviceId = prefs.getString(DEVICE_ID_KEY, null)?.trim().orEmpty().ifBlank {
            UUID.randomUUID().toString()
        }
        // Flag and re-prefixed ID are written in one edit, so they cannot be persisted separately.
        prefs.edit()
            .putBoolean(DEVICE_TEST_MODE_KEY, enabled)
            .putString(DEVICE_ID_KEY, normalizeDeviceIdForMode(currentDeviceId, enabled))
            .apply()
    }

    fun setSessionExpiredCallback(callback: () -> Unit) {
        onSessionExpired = callback
    }

    fun setForbiddenChoirContextCallback(callback: ((ForbiddenApiEvent) -> Unit)?) {
        onForbiddenChoirContext = callback
    }

    /**
     * Also runs on an OkHttp thread from sessionInterceptor. Failures from CookieManager are
     * swallowed, so the token and stored cookies are cleared regardless.
     */
    fun clearSession() {
        accessToken = ""
        appContext?.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(COOKIE_KEY)
            ?.apply()
        runCatching { CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush() }
    }

    /**
     * Copies the persisted jar into the WebView only while a token exists. Each cookie becomes a
     * Set-Cookie style string such as "sid=abc; Path=/; Domain=host; Secure; HttpOnly". No expiry
     * is written, so the WebView holds them as session cookies. Every cookie is set against the
     * single url argument.
     */
    fun syncCookiesToWebView(url: String = BASE_URL) {
        if (accessToken.isBlank()) return
        val context = appContext ?: return
        val prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
        val cookies = loadCookies(prefs)
        if (cookies.isEmpty()) return
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        cookies.forEach { cookie ->
            val value = buildString {
                append(cookie.name)
                append("=")
                append(cookie.value)
                append("; Path=")
                append(cookie.path.ifBlank { "/" })
                if (cookie.domain.isNotBlank()) {
                    append("; Domain=")
                    append(cookie.domain)
                }
                if (cookie.secure) append("; Secure")
                if (cookie.httpOnly) append("; HttpOnly")
            }
            manager.setCookie(url, value)
        }
        // Flushing persists the WebView store now rather than at an unspecified later time.
        manager.flush()
    }

    suspend fun validateInviteToken(token: String): ChoirInviteResponse =
        apiService.validateInviteToken(InviteTokenRequest(token.trim()))

    suspend fun validateInvitation(token: String): ChoirInviteResponse =
        validateInviteToken(token)

    suspend fun acceptInvite(token: String, voiceId: Int? = null): ChoirInviteResponse =
        apiService.acceptInvite(
            AcceptInviteRequest(
                token = token.trim(),
                voice_id = voiceId?.takeIf { it > 0 },
            ),
        )

    suspend fun acceptInvitation(token: String, voiceId: Int? = null): ChoirInviteResponse =
        acceptInvite(token, voiceId)

    suspend fun rejectInvitation(token: String): ChoirInviteResponse =
        apiService.rejectInvite(RejectInviteRequest(token.trim()))

    suspend fun getAndroidUpgradeOptions(): AndroidUpgradeOptionsResponse =
        apiService.getAndroidUpgradeOptions()

    /**
     * The blocking execute runs on the IO dispatcher. Because it goes through client, the auth
     * headers and cookie jar apply as they do for Retrofit calls. use closes the response on every
     * path, including the throws.
     */
    suspend fun downloadAuthenticatedBytes(url: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept", "application/pdf,application/octet-stream,*/*")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("No pudimos descargar el archivo (${response.code}).")
            }
            // A missing body is reported as an error rather than returned as an empty array.
            response.body?.bytes() ?: throw IOException("El archivo llego vacio.")
        }
    }

    /**
     * Persists cookies even without a token, but loadForRequest only sends them while a token
     * exists.
     */
    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val context = appContext ?: return
            val prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
            val existing = loadCookies(prefs)
            // An incoming cookie replaces a stored one with the same name, domain and path; all
            // other stored cookies are kept.
            val retained = existing.filterNot { current ->
                cookies.any { incoming -> sameCookie(current, incoming) }
            }
            val merged = retained + cookies
            val array = JSONArray()
            merged.forEach { array.put(serializeCookie(it)) }
            prefs.edit().putString(COOKIE_KEY, array.toString()).apply()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            if (accessToken.isBlank()) return emptyList()
            val context = appContext ?: return emptyList()
            val prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE)
            // matches filters by domain, path and the secure flag against the request URL.
            return loadCookies(prefs).filter { it.matches(url) }
        }
    }

    /**
     * Both header names carry the same token. Accept-Language is rebuilt per request, so a locale
     * change applies without rebuilding the client.
     */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val request = original.newBuilder().apply {
            if (accessToken.isNotBlank()) {
                addHeader("Authorization", "Bearer $accessToken")
                addHeader("X-API-Token", accessToken)
            }
            addHeader("Accept-Language", buildAcceptLanguageHeader())
        }.build()
        chain.proceed(request)
    }

    private val sessionInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        // Paths containing "/auth/" are excluded, so a failed login's 401 does not look like an
        // expired session.
        if (response.code == 401 && !request.url.encodedPath.contains("/auth/")) {
            // Once the first 401 clears the token, later 401s find it empty and do not post the
            // callback again.
            if (accessToken.isNotBlank()) {
                clearSession()
                // The callback is posted to the main looper because interceptors run on OkHttp
                // worker threads. The response is still returned unchanged to the caller.
                Handler(Looper.getMainLooper()).post {
                    onSessionExpired?.invoke()
                }
            }
        }
        response
    }

    private val forbiddenInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == 403) {
            // A non-numeric or absent choir_id yields null.
            val choirId = request.url.queryParameter("choir_id")?.trim()?.toIntOrNull()
            // peekBody copies up to 64 KiB without consuming the body, so Retrofit can still read
            // the error body downstream.
            val responseBody = runCatching { response.peekBody(64 * 1024).string() }.getOrNull().orEmpty()
            val event = ForbiddenApiEvent(
                method = request.method,
                path = request.url.encodedPath,
                requestChoirId = choirId,
                requestDependsOnChoirContext = choirId != null || ForbiddenApiEvent.isChoirContextPath(request.url.encodedPath),
                responseCode = response.code,
                responseMessage = extractBackendMessage(responseBody) ?: response.message,
                responseBody = responseBody,
            )
            val analysis = event.analyzeChoirAccessForbidden()
            Forbidden403Telemetry.recordDetection(event = event, analysis = analysis)
            safeForbiddenLog(
                "Forbidden403",
                "403 heuristic | endpoint=${event.path} | choirId=${choirId ?: "none"} | choirRelated=${analysis.isChoirRelated} | reason=${analysis.reason}",
            )
            // Telemetry and logging happen for every 403, but the UI callback fires only when the
            // analysis marks it choir-related.
            if (analysis.isChoirRelated) {
                Handler(Looper.getMainLooper()).post {
                    onForbiddenChoirContext?.invoke(event)
                }
            }
        }
        response
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // NONE keeps the interceptor in the chain while logging nothing.
        level = HttpLoggingInterceptor.Level.NONE
    }

    internal val client: OkHttpClient by lazy {
        // Application interceptors run in the order added. Auth headers are applied first, and the
        // session and 403 checks see each response after the inner interceptors and network return
        // it. callTimeout caps the whole call, including reading the body.
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(sessionInterceptor)
            .addInterceptor(forbiddenInterceptor)
            .addInterceptor(loggingInterceptor)
            .cookieJar(cookieJar)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Built lazily on first use and shares client, so every Retrofit call gets the same
     * interceptors and cookie jar.
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Priority is error.message, then message, then error only when it is a plain string. For
     * example, {"error":{"message":"x"}} gives "x" and {"error":"denied"} gives "denied". A
     * non-JSON body yields null through runCatching.
     */
    private fun extractBackendMessage(rawBody: String?): String? {
        return runCatching {
            if (rawBody.isNullOrBlank()) return@runCatching null
            val json = JSONObject(rawBody)
            json.optJSONObject("error")
                ?.optString("message")
                ?.takeIf { it.isNotBlank() }
                ?: json.optString("message").takeIf { it.isNotBlank() }
                ?: json.optString("error").takeIf { it.isNotBlank() && json.optJSONObject("error") == null }
        }.getOrNull()
    }

    /**
     * Only HttpException is handled; anything else returns null. string() consumes the error body,
     * so a second call on the same exception finds it empty and falls back to the HTTP message.
     */
    fun parseApiMessageError(throwable: Throwable): ApiMessageResponse? {
        val http = throwable as? HttpException ?: return null
        val rawBody = runCatching { http.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        if (rawBody.isBlank()) {
            return ApiMessageResponse(success = false, ok = false, code = "", message = http.message())
        }
        return runCatching {
            val json = JSONObject(rawBody)
            val errorObj = json.optJSONObject("error")
            // An "error" object is no error text of its own.
            val topLevelError = json.optString("error").takeIf { it.isNotBlank() && errorObj == null }
            // Code sources are tried in order. A top-level error string counts only if it looks
            // like an identifier: "choir_forbidden" qualifies, "Not allowed" does not because of
            // the space.
            val code = errorObj?.optString("code")?.takeIf { it.isNotBlank() }
                ?: json.optString("code").takeIf { it.isNotBlank() }
                ?: json.optString("status").takeIf { it.isNotBlank() }
                ?: json.optString("error_code").takeIf { it.isNotBlank() }
                ?: topLevelError?.takeIf { Regex("[A-Za-z0-9_.-]+").matches(it) }
            val manualAttendanceRequired =
                json.optBoolean("manual_attendance_required", false) ||
                    (errorObj?.optBoolean("manual_attendance_required", false) ?: false)
            ApiMessageResponse(
                success = if (json.has("success")) json.optBoolean("success") else false,
                ok = if (json.has("ok")) json.optBoolean("ok") else null,
                code = code.orEmpty(),
                feature = errorObj?.optString("feature")?.takeIf { it.isNotBlank() }
                    ?: json.optString("feature").takeIf { it.isNotBlank() },
                upgrade_plan = errorObj?.optString("upgrade_plan")?.takeIf { it.isNotBlank() }
                    ?: json.optString("upgrade_plan").takeIf { it.isNotBlank() },
                manual_attendance_required = manualAttendanceRequired,
                message = errorObj?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json.optString("message").trim().takeIf { it.isNotBlank() }
                    ?: topLevelError
                    ?: http.message(),
                error = code,
            )
        }.getOrNull() ?: ApiMessageResponse(success = false, ok = false, code = "", message = http.message())
    }

    /**
     * expiresAt is written as OkHttp's epoch milliseconds. The host-only flag is not stored.
     */
    private fun serializeCookie(cookie: Cookie): JSONObject =
        JSONObject()
            .put("name", cookie.name)
            .put("value", cookie.value)
            .put("expiresAt", cookie.expiresAt)
            .put("domain", cookie.domain)
            .put("path", cookie.path)
            .put("secure", cookie.secure)
            .put("httpOnly", cookie.httpOnly)

    /**
     * A missing name, value, domain or path makes getString throw, and the cookie is dropped.
     * domain() restores every cookie as a domain cookie. A missing expiry becomes Long.MAX_VALUE.
     */
    private fun deserializeCookie(jsonObject: JSONObject): Cookie? =
        try {
            Cookie.Builder()
                .name(jsonObject.getString("name"))
                .value(jsonObject.getString("value"))
                .domain(jsonObject.getString("domain"))
                .path(jsonObject.getString("path"))
                .apply {
                    if (jsonObject.optBoolean("secure", false)) secure()
                    if (jsonObject.optBoolean("httpOnly", false)) httpOnly()
                    expiresAt(jsonObject.optLong("expiresAt", Long.MAX_VALUE))
                }
                .build()
        } catch (_: Exception) {
            null
        }

    /**
     * Bad individual cookies are skipped. An unparseable array or a non-object entry throws
     * outside deserializeCookie, which empties the whole list.
     */
    private fun loadCookies(prefs: android.content.SharedPreferences): List<Cookie> {
        val raw = prefs.getString(COOKIE_KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val json = array.getJSONObject(index)
                    deserializeCookie(json)?.let(::add)
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Name, domain and path form a cookie's identity for replacement. Value and flags do not
     * count.
     */
    private fun sameCookie(a: Cookie, b: Cookie): Boolean =
        a.name == b.name && a.domain == b.domain && a.path == b.path

    /**
     * The prefix is stripped case-insensitively and re-added in lowercase when test mode is on.
     * For example, "MF-TEST-abc" becomes "mf-test-abc" when enabled and "abc" when disabled. A
     * blank input is returned as its trimmed, empty form.
     */
    private fun normalizeDeviceIdForMode(raw: String, testModeEnabled: Boolean): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return trimmed
        val cleanBase = if (trimmed.startsWith(TEST_DEVICE_PREFIX, ignoreCase = true)) {
            trimmed.substring(TEST_DEVICE_PREFIX.length)
        } else {
            trimmed
        }
        return if (testModeEnabled) {
            "${TEST_DEVICE_PREFIX}${cleanBase}"
        } else {
            cleanBase
        }
    }

    private fun buildAcceptLanguageHeader(): String {
        val languageTag = Locale.getDefault()
            .language
            .trim()
            .lowercase(Locale.ROOT)
        val regionTag = Locale.getDefault()
            .country
            .trim()
            .uppercase(Locale.ROOT)
        // For example, locale en_US gives "en-US,en;q=0.9,es;q=0.6". A blank language gives
        // "es-AR,es;q=0.9,en;q=0.7". fr_FR gives "fr-FR,es;q=0.9,en;q=0.7", since unlisted
        // languages fall to the default list.
        val preferredTag = when {
            languageTag.isBlank() -> "es-AR"
            regionTag.isNotBlank() -> "$languageTag-$regionTag"
            else -> languageTag
        }
        val qualityList = when (languageTag) {
            "en" -> "en;q=0.9,es;q=0.6"
            "pt" -> "pt;q=0.9,en;q=0.7"
            "it" -> "it;q=0.9,en;q=0.7"
            "de" -> "de;q=0.9,en;q=0.7"
            else -> "es;q=0.9,en;q=0.7"
        }
        return "$preferredTag,$qualityList"
    }
}
