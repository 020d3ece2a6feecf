/*
 * Persists the signed-in user's session, profile, pending invite token, active choir and two sets
 * of dismissed QR keys in a private preferences file. A Gson-serialized workspace snapshot is kept
 * separately in the cache directory. Save methods compare against an in-memory record of their
 * last write and against the stored values, and skip the edit when nothing changed. Those records
 * belong to one instance, so a new instance always writes once. logout wipes the preferences, the
 * records and the snapshot file together.
 */
package com.quatetra.app.session

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.quatetra.app.ui.canonicalRoleCode
import java.io.File

class SessionManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("quatetra_session", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val snapshotFile = File(appContext.cacheDir, "workspace_snapshot.json")
    /**
     * These are last-write records; null means this instance has written nothing yet.
     */
    private var lastSavedSessionKey: String? = null
    private var lastSavedProfileKey: String? = null
    private var lastSavedActiveChoirId: Int? = null
    private var lastSavedSnapshotJson: String? = null

    // Gives access to the app context without leaking activities.
    fun applicationContext(): Context = appContext

    fun saveSession(name: String, email: String, token: String, userId: Int? = null, role: String? = null) {
        val normalizedRole = canonicalRoleCode(role)
        // Joined key, e.g. name "Ann", email "a@x", token "t" and no user id give "Ann|a@x|t|0|"
        // followed by the normalized role.
        val sessionKey = listOf(name, email, token, (userId ?: 0).toString(), normalizedRole).joinToString("|")
        val unchanged =
            lastSavedSessionKey == sessionKey &&
                prefs.getBoolean("is_logged_in", false) &&
                prefs.getString("access_token", "") == token &&
                prefs.getInt("user_id", 0) == (userId ?: 0) &&
                prefs.getString("user_role", "") == normalizedRole &&
                prefs.getString("user_name", "") == name &&
                prefs.getString("user_email", "") == email
        if (unchanged) return

        prefs.edit()
            .putBoolean("is_logged_in", true)
            .putString("user_name", name)
            .putString("user_email", email)
            .putString("access_token", token)
            .putInt("user_id", userId ?: 0)
            .putString("user_role", normalizedRole)
            .apply()
        lastSavedSessionKey = sessionKey
    }

    fun saveProfile(name: String, photoUri: String?) {
        val normalizedPhotoUri = normalizeStoredPhotoUri(photoUri)
        // Local content and file URIs normalize to an empty string, so they are never persisted.
        val profileKey = "$name|${normalizedPhotoUri}"
        val unchanged =
            lastSavedProfileKey == profileKey &&
                prefs.getString("user_name", "") == name &&
                prefs.getString("profile_photo_uri", "") == normalizedPhotoUri
        if (unchanged) return

        prefs.edit()
            .putString("user_name", name)
            .putString("profile_photo_uri", normalizedPhotoUri)
            .apply()
        lastSavedProfileKey = profileKey
    }

    fun isLoggedIn(): Boolean = prefs.getBoolean("is_logged_in", false)

    fun getUserName(): String = prefs.getString("user_name", "") ?: ""

    fun getUserEmail(): String = prefs.getString("user_email", "") ?: ""

    fun getAccessToken(): String = prefs.getString("access_token", "") ?: ""

    fun getUserId(): Int = prefs.getInt("user_id", 0)

    fun getUserRole(): String = canonicalRoleCode(prefs.getString("user_role", ""))

    /**
     * Normalized again on read, so a stored local URI comes back empty.
     */
    fun getProfilePhotoUri(): String = normalizeStoredPhotoUri(prefs.getString("profile_photo_uri", ""))

    fun savePendingInviteToken(token: String) {
        // The token is trimmed before storing; getPendingInviteToken returns an empty string when
        // none is set.
        prefs.edit().putString("pending_invite_token", token.trim()).apply()
    }

    fun getPendingInviteToken(): String = prefs.getString("pending_invite_token", "") ?: ""

    fun clearPendingInviteToken() {
        prefs.edit().remove("pending_invite_token").apply()
    }

    fun setActiveChoirId(choirId: Int) {
        // 0 is also the value read when no choir was set.
        if (lastSavedActiveChoirId == choirId && prefs.getInt("active_choir_id", 0) == choirId) return
        prefs.edit().putInt("active_choir_id", choirId).apply()
        lastSavedActiveChoirId = choirId
    }

    fun getActiveChoirId(): Int = prefs.getInt("active_choir_id", 0)

    fun saveWorkspaceSnapshot(snapshot: WorkspaceSnapshotCache) {
        // Any serialization or I/O failure is swallowed, and the snapshot is simply not saved.
        runCatching {
            val payload = gson.toJson(snapshot)
            // runCatching is inline, so this return leaves saveWorkspaceSnapshot when the JSON
            // equals the last payload written or read.
            if (lastSavedSnapshotJson == payload) return
            snapshotFile.parentFile?.mkdirs()
            snapshotFile.writeText(payload)
            // Recorded only after a successful write, so a failed write is retried on the next
            // call.
            lastSavedSnapshotJson = payload
        }
    }

    fun getWorkspaceSnapshot(): WorkspaceSnapshotCache? {
        val payload = runCatching { snapshotFile.takeIf { it.exists() }?.readText().orEmpty() }.getOrDefault("")
        if (payload.isBlank()) return null
        // Remembering the read payload lets an identical save right after a load skip the write.
        lastSavedSnapshotJson = payload
        return runCatching { gson.fromJson(payload, WorkspaceSnapshotCache::class.java) }
            .onFailure { clearWorkspaceSnapshot() }
            .getOrNull()
    }

    fun clearWorkspaceSnapshot() {
        runCatching { snapshotFile.takeIf { it.exists() }?.delete() }
        lastSavedSnapshotJson = null
    }

    fun getCentralQrPulseDismissedKeys(): Set<String> {
        // Both getters copy the returned set because the set from getStringSet must not be
        // modified.
        return prefs.getStringSet(PREF_CENTRAL_QR_PULSE_DISMISSED, emptySet())
            .orEmpty()
            .toSet()
    }

    fun addCentralQrPulseDismissedKey(key: String) {
        if (key.isBlank()) return
        val current = prefs.getStringSet(PREF_CENTRAL_QR_PULSE_DISMISSED, emptySet())
            .orEmpty()
            .toMutableSet()
        // add returns false for a key that is already present, so a duplicate causes no write.
        if (current.add(key)) {
            prefs.edit().putStringSet(PREF_CENTRAL_QR_PULSE_DISMISSED, current).apply()
        }
    }

    fun getCentralQrAttendanceSuppressedKeys(): Set<String> {
        return prefs.getStringSet(PREF_CENTRAL_QR_ATTENDANCE_SUPPRESSED, emptySet())
            .orEmpty()
            .toSet()
    }

    fun addCentralQrAttendanceSuppressedKey(key: String) {
        if (key.isBlank()) return
        val current = prefs.getStringSet(PREF_CENTRAL_QR_ATTENDANCE_SUPPRESSED, emptySet())
            .orEmpty()
            .toMutableSet()
        if (current.add(key)) {
            prefs.edit().putStringSet(PREF_CENTRAL_QR_ATTENDANCE_SUPPRESSED, current).apply()
        }
    }

    fun logout() {
        // clear() also removes the invite token, the active choir and both dismissed-key sets.
        prefs.edit().clear().apply()
        lastSavedSessionKey = null
        lastSavedProfileKey = null
        lastSavedActiveChoirId = null
        clearWorkspaceSnapshot()
    }

    private fun normalizeStoredPhotoUri(photoUri: String?): String {
        val raw = photoUri.orEmpty().trim()
        if (raw.isBlank()) return ""
        return when {
            // Absolute web URLs pass through unchanged. A path starting with "/" or any other
            // relative value gets the web host prefix, e.g. "img/a.png" and "/img/a.png" both give
            // the host followed by "/img/a.png".
            raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true) -> raw
            raw.startsWith("/") -> "https://web.example$raw"
            raw.startsWith("content://", ignoreCase = true) || raw.startsWith("file://", ignoreCase = true) -> ""
            else -> "https://web.example/${raw.trimStart('/')}"
        }
    }

    companion object {
        private const val PREF_CENTRAL_QR_PULSE_DISMISSED = "central_qr_pulse_dismissed_keys"
        private const val PREF_CENTRAL_QR_ATTENDANCE_SUPPRESSED = "central_qr_attendance_suppressed_keys"
    }
}
