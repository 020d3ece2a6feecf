package com.quatetra.app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.state.AppUiState
import com.quatetra.app.state.AuthScreen
import java.security.SecureRandom
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

private fun startMicrosoftLogin(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uiState: State<AppUiState>,
    submitting: MutableState<Boolean>,
    loginInProgress: MutableState<Boolean>,
    clientIdError: MutableState<String?>,
    nonceState: MutableState<String>,
    pendingQuickAction: MutableState<AuthScreen?>,
    pendingAction: AuthScreen,
) {
    val state = uiState.value
    // Returns early while state is loading, a submit is running or a login is already under way,
    // so repeated taps cannot start a second authorization flow.
    if (state.isLoading || isSubmitting(submitting) || isLoginInProgress(loginInProgress)) {
        return
    }

    val clientId = "YOUR_MICROSOFT_CLIENT_ID".trim()
    // A blank ID shows the error and stops before the nonce, pending screen or login flag are
    // touched.
    if (clientId.isBlank()) {
        setClientIdError(
            clientIdError,
            context.getString(R.string.app_navigation_microsoft_client_id_missing),
        )
        return
    }
    setClientIdError(clientIdError, null)

    // The nonce and pending screen are stored and the login flag is set before launching. The flag
    // also makes the guard above reject later calls.
    val nonce = randomUrlSafeToken()
    setNonce(nonceState, nonce)
    setPendingScreen(pendingQuickAction, pendingAction)
    setLoginInProgress(loginInProgress, true)

    val request = buildMicrosoftAuthorizationRequest(clientId, nonce)
    val authorizationService = AuthorizationService(context)
    val intent = authorizationService.getAuthorizationRequestIntent(request)
    launcher.launch(intent)
}

private fun buildMicrosoftAuthorizationRequest(
    clientId: String,
    nonce: String,
): AuthorizationRequest {
    val serviceConfig =
        AuthorizationServiceConfiguration(
            Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/authorize"),
            Uri.parse("https://login.microsoftonline.com/common/oauth2/v2.0/token"),
        )

    // Authorization code flow with a fresh random PKCE verifier per request. The redirect URI must
    // match the one registered for this client.
    return AuthorizationRequest.Builder(
        serviceConfig,
        clientId,
        "code",
        Uri.parse("com.quatetra.app://auth/microsoft"),
    )
        .setScopes("openid", "profile", "email")
        .setNonce(nonce)
        .setCodeVerifier(randomUrlSafeToken())
        .build()
}

/**
 * The default of 32 bytes gives a 43-character token, the shortest PKCE verifier the standard
 * allows. URL-safe, unpadded and unwrapped output can go straight into query parameters.
 */
private fun randomUrlSafeToken(byteLength: Int = 32): String {
    val bytes = ByteArray(byteLength)
    SecureRandom().nextBytes(bytes)
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

@Composable
private fun WorkspaceLoadingScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(
            text = stringResource(R.string.app_navigation_workspace_loading),
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.onBackground,
        )
    }
}

// Uses the first word of the user's name, with its first letter title-cased.
private fun buildSuggestedChoirName(userName: String, choirSuffix: String, defaultChoirName: String): String {
    // For example, "  anna lee " gives "Anna" plus the suffix. A blank name falls back to the
    // default name.
    val baseName = userName.trim().substringBefore(" ").trim()
    return if (baseName.isBlank()) defaultChoirName else "${baseName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }} $choirSuffix"
}

private fun setLoginMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setClientIdError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setNonce(state: MutableState<String>, nonce: String) {
    state.value = nonce
}

private fun setPendingScreen(
    state: MutableState<AuthScreen?>,
    screen: AuthScreen,
) {
    state.value = screen
}
