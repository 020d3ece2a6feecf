/*
 * Wraps the app's navigation in a full-screen Material surface and passes every launch value and
 * callback through unchanged, so the deep-link tokens, notification target, session and theme all
 * reach AppNavigation from this one place.
 */
package com.quatetra.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quatetra.app.navigation.AppNavigation
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.session.SessionManager
import com.quatetra.app.ui.theme.ThemeMode

/**
 * Root of the app's UI, drawn inside QuatetraTheme by MainActivity. It hands the launch values and
 * callbacks on to AppNavigation under AppNavigation's names.
 */
@Composable
fun QuatetraApp(
    verificationToken: String?,
    invitationToken: String?,
    notificationTarget: PushNotificationTarget?,
    onNotificationTargetConsumed: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    sessionManager: SessionManager,
    currentThemeMode: ThemeMode,
    onThemeModeChanged: (ThemeMode) -> Unit,
) {
    // The surface fills the window and paints the theme's background colour, so every destination
    // AppNavigation draws sits on that colour.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Only the parameter names change here: verificationToken becomes
        // deepLinkVerificationToken, and onThemeModeChanged becomes onThemeModeChange.
        AppNavigation(
            sessionManager = sessionManager,
            currentThemeMode = currentThemeMode,
            deepLinkVerificationToken = verificationToken,
            deepLinkInvitationToken = invitationToken,
            deepLinkNotificationTarget = notificationTarget,
            onDeepLinkNotificationConsumed = onNotificationTargetConsumed,
            onRequestNotificationPermission = onRequestNotificationPermission,
            onThemeModeChange = onThemeModeChanged,
        )
    }
}
