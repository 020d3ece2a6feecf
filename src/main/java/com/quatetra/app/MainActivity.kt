/*
 * Serves as the app's single entry activity. It applies the saved theme, sets up edge-to-edge
 * drawing, the notification permission launcher, the API client and push channels, then hosts the
 * Compose UI. Incoming links are parsed into a verification token, an invitation token or a push
 * notification target, and each is held in Compose state. The UI reads these states and gets
 * callbacks to clear the notification target, request the notification permission and change the
 * theme. onNewIntent parses the same three values again, so a link that arrives while the activity
 * is running replaces the values from the earlier one.
 */
package com.quatetra.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.UserPreferencesUpdateRequest
import com.quatetra.app.push.PushNotificationChannels
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.push.PushRegistrationManager
import com.quatetra.app.session.SessionManager
import com.quatetra.app.session.SettingsManager
import com.quatetra.app.ui.theme.QuatetraTheme
import com.quatetra.app.ui.theme.preferenceValue
import com.quatetra.app.ui.theme.toNightMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Registered in onCreate because the activity result API only accepts registration before the
     * activity reaches STARTED; requestNotificationPermissionIfNeeded relies on this being
     * initialised before it launches.
     */
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    internal var verificationToken by mutableStateOf<String?>(null)
        private set
    internal var invitationToken by mutableStateOf<String?>(null)
        private set
    internal var notificationTarget by mutableStateOf<PushNotificationTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        val sessionManager = SessionManager(this)
        val settingsManager = SettingsManager(this)
        val themeMode = settingsManager.getThemeMode()
        // Applied before super.onCreate so the saved night mode is in place before the activity's
        // own setup runs.
        AppCompatDelegate.setDefaultNightMode(themeMode.toNightMode())
        super.onCreate(savedInstanceState)
        logRuntimeGoogleConfig()

        // The callback is empty, so the grant or denial result is discarded and nothing is
        // retried.
        notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            }

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            )
        )
        // Contrast enforcement can only be turned off from API 29, so older versions keep the
        // system default behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        verificationToken = extractVerificationToken(intent)
        invitationToken = extractInvitationToken(intent)
        notificationTarget = extractNotificationTarget(intent)
        // Local Compose state captured by the setContent lambdas; it lives only as long as this
        // onCreate, so a recreated activity reads the theme from SettingsManager again.
        var currentThemeMode by mutableStateOf(themeMode)
        ApiClient.initialize(applicationContext)
        PushRegistrationManager.initialize(applicationContext)
        PushNotificationChannels.ensurePushChannel(applicationContext)

        setContent {
            QuatetraTheme(themeMode = { currentThemeMode }) {
                QuatetraApp(
                    verificationToken = verificationToken,
                    invitationToken = invitationToken,
                    notificationTarget = notificationTarget,
                    onNotificationTargetConsumed = { notificationTarget = null },
                    onRequestNotificationPermission = { requestNotificationPermissionIfNeeded() },
                    sessionManager = sessionManager,
                    currentThemeMode = currentThemeMode,
                    onThemeModeChanged = { newThemeMode ->
                        currentThemeMode = newThemeMode
                        settingsManager.saveThemeMode(newThemeMode)
                        AppCompatDelegate.setDefaultNightMode(newThemeMode.toNightMode())
                        // Sync the theme to the server only for a signed-in session; failures are ignored.
                        if (sessionManager.isLoggedIn() && sessionManager.getAccessToken().isNotBlank()) {
                            // Runs the network call off the main thread, in a scope tied to this
                            // activity's lifecycle.
                            lifecycleScope.launch(Dispatchers.IO) {
                                runCatching {
                                    ApiClient.apiService.saveUserPreferences(
                                        UserPreferencesUpdateRequest(
                                            theme_preference = newThemeMode.preferenceValue()
                                        )
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    private fun logRuntimeGoogleConfig() {
        // Every value here is fixed text except packageName, which is read at runtime.
        Log.d("MF_GOOGLE", "BuildConfig.APPLICATION_ID=com.quatetra.app")
        Log.d("MF_GOOGLE", "context.packageName=$packageName")
        Log.d("MF_GOOGLE", "MF_GOOGLE_SERVER_CLIENT_ID=YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
        Log.d("MF_GOOGLE", "MF_GOOGLE_ANDROID_CLIENT_ID=YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent, so later reads of intent return this link rather than the launch
        // intent.
        setIntent(intent)
        // Each value is overwritten, so a new intent that lacks a token sets it back to null and
        // the UI sees that change.
        verificationToken = extractVerificationToken(intent)
        invitationToken = extractInvitationToken(intent)
        notificationTarget = extractNotificationTarget(intent)
    }

    private fun extractVerificationToken(intent: Intent?): String? {
        val data = intent?.data ?: return null
        val host = data.host?.trim()?.lowercase().orEmpty()
        val path = data.path?.trim().orEmpty()
        // Only the host and the path prefix are checked here, not the scheme, and the host is
        // compared in lowercase.
        val isVerificationLink = host == "app-links.example" && path.startsWith("/verify-email")
        if (!isVerificationLink) {
            return null
        }
        // Prefers token, then invitation_token, and treats blank values as absent; for example
        // ?token=%20abc%20 is decoded to " abc " and returned as "abc".
        return (data.getQueryParameter("token") ?: data.getQueryParameter("invitation_token"))
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    private fun extractInvitationToken(intent: Intent?): String? {
        val data = intent?.data ?: return null
        val scheme = data.scheme?.trim()?.lowercase().orEmpty()
        val host = data.host?.trim()?.lowercase().orEmpty()
        val path = data.path?.trim().orEmpty()
        val isInviteAppLink = scheme == "quatetra" && host == "invite"
        val isInviteWebLink = scheme == "https" &&
            host == "app-links.example" &&
            (path.startsWith("/invite") || path.startsWith("/register.php"))
        if (!isInviteAppLink && !isInviteWebLink) {
            return null
        }
        return extractTokenFromUri(data)
    }

    private fun extractTokenFromUri(uri: Uri): String? {
        // Query names are tried in this order, and the first one that is non-empty after trimming
        // wins.
        listOf("token", "invitation_token", "code").forEach { name ->
            val candidate = uri.getQueryParameter(name)?.trim()
            if (!candidate.isNullOrEmpty()) {
                return candidate
            }
        }
        // The token may sit in a fragment or otherwise unparsed part of the link.
        val uriString = uri.toString()
        // Matches a name=value pair at the start of the string or after ?, &, # or whitespace, and
        // the value stops at the next &, # or whitespace. For example, .../invite#code=ab%2Bc has
        // no query parameter, so the match yields "ab%2Bc".
        val queryMatch = Regex("(?:^|[?&#\\s])(?:token|invitation_token|code)=([^&#\\s]+)", RegexOption.IGNORE_CASE)
            .find(uriString)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (queryMatch != null) {
            // Percent-decoding happens only here, because getQueryParameter already decodes
            // values; the example above comes back as "ab+c".
            return Uri.decode(queryMatch).trim().takeIf { it.isNotEmpty() }
        }
        // Last resort: a bare 48-character hex token anywhere in the link.
        val hexMatch = Regex("\\b[a-f0-9]{48}\\b", RegexOption.IGNORE_CASE)
            .find(uriString)
            ?.value
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Returns null when none of the three steps finds a token.
        return hexMatch
    }

    private fun extractNotificationTarget(intent: Intent?): PushNotificationTarget? {
        return PushNotificationTarget.fromIntent(intent)
    }

    internal fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions
        // nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Returns when the permission is already granted, so the system dialog is not shown
            // again.
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

}
