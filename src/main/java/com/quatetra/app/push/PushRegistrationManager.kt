/*
 * Keeps this device's Firebase Cloud Messaging token registered with the backend while push is
 * allowed and a session access token exists, and unregisters it when push is switched off. A
 * private SharedPreferences file holds the last known token and a pending flag meaning the backend
 * has not confirmed that token; each entry point writes the flag before deciding whether to send.
 * Tokens arrive through handleNewToken, registerDevice and onAuthAvailable. All but registerDevice
 * reach registerIfNeeded, which launches performRegister on an IO scope, while registerDevice
 * launches it directly. Failed sends keep the flag set and may schedule a delayed retry, and
 * initialize must run first because most paths read appContext.
 */
package com.quatetra.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.quatetra.app.network.ApiClient
import com.quatetra.app.session.SessionManager
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

object PushRegistrationManager {
    private const val TAG = "PushRegistrationManager"
    private const val PREFS_NAME = "quatetra_push"
    private const val KEY_CURRENT_TOKEN = "current_token"
    private const val KEY_PENDING_REGISTRATION = "pending_registration"
    /**
     * Fixed delay: every retryable failure waits the same 15 seconds, with no growth between
     * attempts.
     */
    private const val REGISTER_RETRY_DELAY_MS = 15_000L

    /**
     * SupervisorJob lets one failing register or unregister coroutine end without cancelling the
     * scope or the other jobs, and IO suits the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var registerJob: Job? = null
    private var retryJob: Job? = null
    /**
     * Lets unregisterCurrentDevice skip a call while an earlier unregister request is still
     * running.
     */
    private var unregisterJob: Job? = null
    /**
     * Null until initialize runs; until then the token and flag reads return defaults, prefs()
     * throws, and performRegister and performUnregister return at once.
     */
    private var appContext: Context? = null
    /**
     * Volatile because handleNewToken, registerDevice and onAuthAvailable read it without the
     * lock. It starts false, so nothing registers until setPushAllowed(true).
     */
    @Volatile
    private var pushAllowed: Boolean = false

    /**
     * Stores the application context rather than the caller's, so the object can hold it for the
     * process lifetime; ApiClient is initialized on every call.
     */
    fun initialize(context: Context) {
        val applicationContext = context.applicationContext
        // The first stored context is kept and later calls do not replace it.
        if (appContext == null) {
            appContext = applicationContext
        }
        ApiClient.initialize(applicationContext)
    }

    /**
     * Disabling cancels any queued retry and running registration and clears the pending flag.
     * Enabling marks the cached token pending and tries to send it. prefsOrNull is used so this
     * works even before initialize.
     */
    @Synchronized
    fun setPushAllowed(allowed: Boolean) {
        val wasAllowed = pushAllowed
        pushAllowed = allowed
        if (!allowed) {
            retryJob?.cancel()
            retryJob = null
            registerJob?.cancel()
            registerJob = null
            // Unregisters only on a true-to-false change, so repeated disable calls send nothing.
            if (wasAllowed) {
                val authToken = currentSessionToken()
                if (authToken.isNotBlank()) {
                    unregisterCurrentDevice(authToken)
                }
            }
            // Runs after unregisterCurrentDevice, so the true that method writes when a token is
            // blank is overwritten with false here.
            prefsOrNull()?.edit()?.putBoolean(KEY_PENDING_REGISTRATION, false)?.apply()
            Log.d(TAG, "push registration disabled by capability")
            return
        }
        // Enabling acts only on a false-to-true change. Disabling cleared the pending flag, so it is
        // set again and registerIfNeeded sends the cached token, if there is one.
        if (!wasAllowed) {
            Log.d(TAG, "push registration enabled by capability")
            prefsOrNull()?.edit()?.putBoolean(KEY_PENDING_REGISTRATION, true)?.apply()
            // With no session token registerIfNeeded skips, leaving the flag true for a later
            // onAuthAvailable.
            registerIfNeeded(currentSessionToken())
        }
    }

    fun handleNewToken(context: Context, token: String) {
        initialize(context)
        // Only this truncated hash and the length are logged, never the raw token.
        val tokenHash = tokenHash(token)
        Log.d(
            TAG,
            "onNewToken received | token_hash=$tokenHash | token_length=${token.trim().length}"
        )
        // While disabled the token is cached with pending false; a later setPushAllowed(true) sets
        // the flag and sends it.
        if (!pushAllowed) {
            val normalizedToken = token.trim()
            if (normalizedToken.isNotBlank()) {
                prefs().edit()
                    .putString(KEY_CURRENT_TOKEN, normalizedToken)
                    .putBoolean(KEY_PENDING_REGISTRATION, false)
                    .apply()
            }
            Log.d(TAG, "REGISTER_DEVICE_SKIPPED | reason=push_capability_disabled")
            return
        }
        // forceRegistration is true, so a new token is always marked pending and sent, even if it
        // equals the cached one.
        handleFetchedToken(token = token, authToken = currentSessionToken(), forceRegistration = true, source = "onNewToken")
    }

    /**
     * Requires both the capability and a session token before asking Firebase for the current
     * token. The send itself happens in the asynchronous listener.
     */
    fun registerDevice(context: Context) {
        initialize(context)
        if (!pushAllowed) {
            Log.d(TAG, "REGISTER_DEVICE_SKIPPED | reason=push_capability_disabled")
            return
        }
        val authToken = currentSessionToken()
        if (authToken.isBlank()) {
            Log.d(TAG, "REGISTER_DEVICE_SKIPPED | reason=missing_auth")
            return
        }

        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e(TAG, "REGISTER_DEVICE_FAILED | stage=firebase_get_token", task.exception)
                    // Marking pending lets a later registerIfNeeded or onAuthAvailable try again
                    // once a token can be obtained.
                    prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
                    return@addOnCompleteListener
                }
                val fcmToken = task.result.orEmpty().trim()
                if (fcmToken.isBlank()) {
                    Log.w(TAG, "REGISTER_DEVICE_SKIPPED | reason=missing_fcm_token")
                    prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
                    return@addOnCompleteListener
                }
                // The token is stored and marked pending before sending; performRegister clears
                // the flag only if the backend accepts it and it is still current.
                prefs().edit()
                    .putString(KEY_CURRENT_TOKEN, fcmToken)
                    .putBoolean(KEY_PENDING_REGISTRATION, true)
                    .apply()
                Log.d(
                    TAG,
                    "REGISTER_DEVICE_START | token_hash=${tokenHash(fcmToken)} | token_length=${fcmToken.length}"
                )
                // Unlike registerIfNeeded, this cancels a running registration and starts its own
                // instead of skipping.
                synchronized(this) {
                    registerJob?.cancel()
                    registerJob = scope.launch {
                        // runCatching also captures the CancellationException that performRegister
                        // rethrows, so the check below keeps cancellation from being logged as a
                        // failure or setting pending.
                        runCatching { performRegister(authToken = authToken, fcmToken = fcmToken) }
                            .onFailure { error ->
                                if (error is CancellationException) {
                                    Log.d(
                                        TAG,
                                        "REGISTER_DEVICE_CANCELLED | token_hash=${tokenHash(fcmToken)}"
                                    )
                                    return@launch
                                }
                                Log.e(
                                    TAG,
                                    "REGISTER_DEVICE_FAILED | stage=coroutine | token_hash=${tokenHash(fcmToken)}",
                                    error
                                )
                                // Covers throwables that escape performRegister's own handler,
                                // which rethrows only cancellation.
                                prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
                            }
                    }
                }
            }
    }

    /**
     * Checks run in order: capability, auth token, cached token, pending flag, running job. For
     * example, a stored token whose flag is false is skipped as not_pending.
     */
    @Synchronized
    fun registerIfNeeded(authToken: String) {
        if (!pushAllowed) {
            Log.d(TAG, "registerIfNeeded skipped | reason=push_capability_disabled")
            return
        }
        val normalizedAuthToken = authToken.trim()
        val currentToken = currentToken()
        val pending = isPendingRegistration()
        if (normalizedAuthToken.isBlank()) {
            Log.d(TAG, "registerIfNeeded skipped | reason=missing_auth")
            return
        }
        if (currentToken.isBlank()) {
            Log.d(TAG, "registerIfNeeded skipped | reason=missing_fcm_token")
            return
        }
        if (!pending) {
            Log.d(
                TAG,
                "registerIfNeeded skipped | reason=not_pending | token_hash=${tokenHash(currentToken)}"
            )
            return
        }
        // A running job is left alone; handleFetchedToken cancels registerJob before calling here
        // so its new token is not skipped.
        if (registerJob?.isActive == true) {
            Log.d(
                TAG,
                "registerIfNeeded skipped | reason=job_active | token_hash=${tokenHash(currentToken)}"
            )
            return
        }
        Log.d(
            TAG,
            "register-device scheduled | token_hash=${tokenHash(currentToken)} | token_length=${currentToken.length}"
        )
        // A fresh attempt replaces any queued retry. When called from the retry coroutine this
        // cancels that same coroutine, which has no work left after this call.
        retryJob?.cancel()
        retryJob = null
        // Captures the token read at scheduling time; if a newer token is stored meanwhile,
        // performRegister sees it is no longer current and leaves the flag pending.
        registerJob = scope.launch {
            runCatching { performRegister(authToken = normalizedAuthToken, fcmToken = currentToken) }
                .onFailure { error ->
                    if (error is CancellationException) {
                        Log.d(
                            TAG,
                            "register-device cancelled | token_hash=${tokenHash(currentToken)}"
                        )
                        return@launch
                    }
                    Log.e(
                        TAG,
                        "register-device coroutine failed | token_hash=${tokenHash(currentToken)}",
                        error
                    )
                    prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
                }
        }
    }

    fun onAuthAvailable(authToken: String) {
        val normalizedAuthToken = authToken.trim()
        val cachedToken = currentToken()
        Log.d(
            TAG,
            "auth available | has_auth=${normalizedAuthToken.isNotBlank()} | cached_token_hash=${tokenHash(cachedToken)} | cached_token_length=${cachedToken.length}"
        )
        // A blank auth token changes nothing, not even the pending flag.
        if (normalizedAuthToken.isBlank()) {
            return
        }
        if (!pushAllowed) {
            Log.d(TAG, "auth available | push registration skipped by capability")
            return
        }
        val currentToken = currentToken()
        // The cached token is sent right away. If Firebase then returns the same token,
        // handleFetchedToken cancels this request and launches a new one.
        if (currentToken.isNotBlank()) {
            prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
            Log.d(TAG, "register-device forced from cached token | token_hash=${tokenHash(currentToken)}")
            registerIfNeeded(normalizedAuthToken)
        }
        requestCurrentFcmToken(authToken = normalizedAuthToken)
    }

    fun unregisterCurrentDevice(authToken: String) {
        // Does nothing before initialize. A blank auth or cached token only sets the pending flag.
        val context = appContext ?: return
        val normalizedAuthToken = authToken.trim()
        val fcmToken = currentToken()
        if (normalizedAuthToken.isBlank() || fcmToken.isBlank()) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PENDING_REGISTRATION, true)
                .apply()
            return
        }
        if (unregisterJob?.isActive == true) {
            return
        }
        unregisterJob = scope.launch {
            // Failures are swallowed here; performUnregister has already written the flag before
            // rethrowing.
            runCatching { performUnregister(authToken = normalizedAuthToken, fcmToken = fcmToken) }
        }
    }

    /**
     * Returns the trimmed stored token, or an empty string when uninitialized or nothing is
     * stored.
     */
    fun currentToken(): String {
        val context = appContext ?: return ""
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CURRENT_TOKEN, "")
            ?.trim()
            .orEmpty()
    }

    /**
     * A failed fetch sets the flag; a successful one goes through handleFetchedToken with
     * forceRegistration true.
     */
    private fun requestCurrentFcmToken(authToken: String) {
        Log.d(TAG, "FirebaseMessaging.getToken() requested")
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e(TAG, "FirebaseMessaging.getToken() failed", task.exception)
                prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
                return@addOnCompleteListener
            }
            handleFetchedToken(
                token = task.result.orEmpty(),
                authToken = authToken,
                forceRegistration = true,
                source = "FirebaseMessaging.getToken"
            )
        }
    }

    /**
     * Both callers pass forceRegistration true, so shouldRegister is always true there. The token
     * is stored with the flag set, and a send is attempted whenever an auth token is available.
     */
    @Synchronized
    private fun handleFetchedToken(token: String, authToken: String, forceRegistration: Boolean, source: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            Log.w(TAG, "$source returned blank token")
            return
        }

        val previousToken = currentToken()
        val tokenChanged = previousToken != normalizedToken
        val shouldRegister = forceRegistration || tokenChanged || isPendingRegistration()
        prefs().edit()
            .putString(KEY_CURRENT_TOKEN, normalizedToken)
            .putBoolean(KEY_PENDING_REGISTRATION, shouldRegister)
            .apply()

        Log.d(
            TAG,
            "$source token ready | token_hash=${tokenHash(normalizedToken)} | token_length=${normalizedToken.length} | changed=$tokenChanged | force=$forceRegistration | should_register=$shouldRegister"
        )

        if (shouldRegister) {
            // Clearing registerJob keeps registerIfNeeded from skipping with job_active, so the
            // new token is sent instead of waiting on the old request.
            registerJob?.cancel()
            registerJob = null
            // A blank argument falls back to the stored session; if both are blank the token stays
            // pending for a later onAuthAvailable.
            val sessionToken = authToken.ifBlank { currentSessionToken() }
            if (sessionToken.isNotBlank()) {
                registerIfNeeded(sessionToken)
            } else {
                Log.d(TAG, "$source token saved pending | reason=missing_auth")
            }
        }
    }

    private suspend fun performRegister(authToken: String, fcmToken: String) {
        if (appContext == null) {
            return
        }
        try {
            Log.d(
                TAG,
                "register-device request started | endpoint=/api/notifications/register-device.php | token_hash=${tokenHash(fcmToken)} | token_length=${fcmToken.length}"
            )
            // The auth token is written to ApiClient's shared token property right before the
            // request so the call carries it.
            ApiClient.token = authToken
            Log.d(
                TAG,
                "REGISTER_DEVICE_REQUEST_SENT | method=POST | endpoint=/api/notifications/register-device.php | token_hash=${tokenHash(fcmToken)} | token_length=${fcmToken.length}"
            )
            val response = ApiClient.apiService.registerFcmDevice(
                FcmDeviceRequest(
                    token = fcmToken,
                    platform = "android"
                )
            )
            val body = response.body()
            // Explicit success or ok flags win even on a non-2xx code. Otherwise non-2xx is
            // rejected, a 2xx with success=false is rejected, and any other 2xx is accepted. For
            // example, HTTP 500 with ok=true counts as accepted, and HTTP 200 with an empty body
            // is accepted.
            val accepted = when {
                body?.success == true -> true
                body?.ok == true -> true
                !response.isSuccessful -> false
                body?.success == false -> false
                else -> true
            }
            // The stored token may have changed during the request. Confirming an outdated token
            // must not clear the flag for the newer one.
            val tokenStillCurrent = currentToken() == fcmToken
            val errorBody = if (!response.isSuccessful) {
                runCatching { response.errorBody()?.string().orEmpty() }.getOrDefault("")
            } else {
                ""
            }
            val shouldStayPending = !(accepted && tokenStillCurrent)
            prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, shouldStayPending).apply()

            if (accepted && tokenStillCurrent) {
                synchronized(this) {
                    retryJob?.cancel()
                    retryJob = null
                }
            }

            Log.d(
                TAG,
                "REGISTER_DEVICE_RESPONSE | http=${response.code()} | success=${body?.success} | ok=${body?.ok} | device_id=${body?.device_id ?: 0} | status=${body?.status.orEmpty()} | message=${body?.message.orEmpty()} | error_body=$errorBody | token_hash=${tokenHash(fcmToken)} | token_length=${fcmToken.length} | token_still_current=$tokenStillCurrent | pending=${!(accepted && tokenStillCurrent)}"
            )

            // Retries only a rejection of the still-current token with a retryable code. For
            // example, 503 retries after 15 s, while 400 leaves the flag set until the next
            // trigger.
            if (!accepted && tokenStillCurrent && shouldRetryHttp(response.code())) {
                scheduleRegisterRetry(fcmToken = fcmToken, authToken = authToken)
            }
        } catch (error: Throwable) {
            // Rethrowing cancellation keeps a cancelled job from setting the flag or scheduling a
            // retry.
            if (error is CancellationException) {
                throw error
            }
            prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, true).apply()
            // HTTP exceptions retry only for the codes shouldRetryHttp accepts; any other
            // throwable, such as an I/O error, always schedules a retry.
            if (error is HttpException) {
                val body = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
                Log.e(TAG, "register-device failed | http=${error.code()} | body=$body | token_hash=${tokenHash(fcmToken)}", error)
                if (shouldRetryHttp(error.code())) {
                    scheduleRegisterRetry(fcmToken = fcmToken, authToken = authToken)
                }
            } else {
                Log.e(TAG, "register-device failed | type=${error.javaClass.name} | message=${error.message.orEmpty()} | token_hash=${tokenHash(fcmToken)}", error)
                scheduleRegisterRetry(fcmToken = fcmToken, authToken = authToken)
            }
        }
    }

    /**
     * Only one retry is kept, and each call replaces the previous one. The auth token captured at
     * failure time is reused rather than read again.
     */
    @Synchronized
    private fun scheduleRegisterRetry(authToken: String, fcmToken: String) {
        retryJob?.cancel()
        Log.d(
            TAG,
            "register-device retry scheduled | delay_ms=$REGISTER_RETRY_DELAY_MS | token_hash=${tokenHash(fcmToken)}"
        )
        retryJob = scope.launch {
            delay(REGISTER_RETRY_DELAY_MS)
            // After the delay the stored state is checked again. If the token changed or the flag
            // was cleared, nothing is sent. Otherwise registerIfNeeded still applies the
            // capability and running-job checks.
            if (currentToken() == fcmToken && isPendingRegistration()) {
                Log.d(TAG, "register-device retry running | token_hash=${tokenHash(fcmToken)}")
                registerIfNeeded(authToken)
            } else {
                Log.d(TAG, "register-device retry skipped | reason=state_changed | token_hash=${tokenHash(fcmToken)}")
            }
        }
    }

    /**
     * After the request, success or failure, the pending flag is set to pushAllowed. After a
     * disable it is false; if push was re-enabled meanwhile it is true, so the token gets
     * registered again.
     */
    private suspend fun performUnregister(authToken: String, fcmToken: String) {
        if (appContext == null) {
            return
        }
        try {
            ApiClient.token = authToken
            ApiClient.apiService.unregisterFcmDevice(
                FcmDeviceRequest(
                    token = fcmToken,
                    platform = "android"
                )
            )
        } catch (error: Throwable) {
            prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, pushAllowed).apply()
            // Rethrown to the runCatching in unregisterCurrentDevice.
            throw error
        }
        prefs().edit().putBoolean(KEY_PENDING_REGISTRATION, pushAllowed).apply()
    }

    /**
     * Builds a SessionManager on each call; it returns an empty string before initialize.
     */
    private fun currentSessionToken(): String {
        val context = appContext ?: return ""
        return SessionManager(context).getAccessToken().trim()
    }

    /**
     * Before initialize, or with nothing stored, the answer is false.
     */
    private fun isPendingRegistration(): Boolean {
        val context = appContext ?: return false
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_PENDING_REGISTRATION, false)
    }

    /**
     * Throws IllegalStateException through error() before initialize; setPushAllowed uses
     * prefsOrNull to avoid that.
     */
    private fun prefs() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        ?: error("PushRegistrationManager no esta inicializado.")

    private fun prefsOrNull() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the first 12 hex characters (6 bytes) of the SHA-256 of the trimmed token, so log
     * lines for the same token match. It returns "none" for a blank token and "unavailable" if
     * hashing throws.
     */
    private fun tokenHash(token: String): String {
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return "none"
        }
        return runCatching {
            MessageDigest.getInstance("SHA-256")
                .digest(normalizedToken.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
                .take(12)
        }.getOrDefault("unavailable")
    }

    /**
     * 408 and 429 plus every code of 500 or above are retried. Other client errors, such as 404,
     * are not.
     */
    private fun shouldRetryHttp(code: Int): Boolean {
        return code == 408 || code == 429 || code >= 500
    }
}
