/*
 * Keeps a saved email and password in preferences encrypted with an AES-256-GCM master key, along
 * with a flag recording whether the save prompt was shown. The constructor builds the storage once
 * through createPrefs. If that fails, plain private preferences under the same file name are used,
 * and only the flag is written there.
 */
package com.quatetra.app.session

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale

class CredentialStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * False when encrypted storage could not be set up; the email and password are then never
     * written. createPrefs sets it, so it must stay declared above prefs.
     */
    private var isEncrypted = true
    private val prefs: SharedPreferences = createPrefs()

    fun hasCredentials(): Boolean {
        // Checks presence only, so a stored blank value still counts even though loadCredentials
        // would then return null.
        return prefs.contains(KEY_EMAIL) && prefs.contains(KEY_PASSWORD)
    }

    fun loadCredentials(): SavedCredentials? {
        // The email is trimmed on read, and a blank email or password yields null rather than
        // partial credentials.
        val email = prefs.getString(KEY_EMAIL, "")?.trim().orEmpty()
        val password = prefs.getString(KEY_PASSWORD, "").orEmpty()
        if (email.isBlank() || password.isBlank()) {
            return null
        }
        return SavedCredentials(email = email, password = password)
    }

    fun saveCredentials(email: String, password: String) {
        if (!isEncrypted) return
        prefs.edit()
            .putString(KEY_EMAIL, email.trim().lowercase(Locale.ROOT))
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun clearCredentials() {
        // This runs even on plain storage, and it leaves the save-prompt flag in place.
        prefs.edit()
            .remove(KEY_EMAIL)
            .remove(KEY_PASSWORD)
            .apply()
    }

    fun revokeSavedDeviceAccess() {
        prefs.edit()
            .remove(KEY_EMAIL)
            .remove(KEY_PASSWORD)
            .remove(KEY_SAVE_PROMPT_SEEN)
            .apply()
    }

    fun hasSeenSavePrompt(): Boolean {
        return prefs.getBoolean(KEY_SAVE_PROMPT_SEEN, false)
    }

    fun markSavePromptSeen() {
        prefs.edit()
            .putBoolean(KEY_SAVE_PROMPT_SEEN, true)
            .apply()
    }

    private fun createPrefs(): SharedPreferences {
        return try {
            // The library creates or reuses the master key; a keystore or file failure here lands
            // in the catch below.
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                appContext,
                FILE_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Falls back to plain preferences if encrypted storage can't be set up; they keep only the
            // save-prompt flag, never the credentials.
            isEncrypted = false
            appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    companion object {
        private const val FILE_NAME = "quatetra_credentials"
        private const val KEY_EMAIL = "saved_email"
        private const val KEY_PASSWORD = "saved_password"
        private const val KEY_SAVE_PROMPT_SEEN = "save_prompt_seen"
    }
}
