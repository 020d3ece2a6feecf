/*
 * Finishes a Microsoft sign-in after the token request. An exception, or a response without a
 * usable id token, writes a localized error into the shared transient error state. A non-blank id
 * token is passed to the view model together with the nonce and the screen that started the flow.
 * The Compose state holders belong to the caller and are changed in place.
 */
package com.quatetra.app.navigation

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.quatetra.app.R
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AuthScreen

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

internal suspend fun handleMicrosoftSignInResult(
    tokenException: AuthorizationException?,
    context: Context,
    tokenResponse: TokenResponse?,
    viewModel: AppStateViewModel,
    nonce: String,
    authService: AuthorizationService,
    transientLoginError: MutableState<String?>,
    microsoftLoginSourceScreen: MutableState<AuthScreen>,
    microsoftLoginInProgress: MutableState<Boolean>,
    microsoftLoginNonce: MutableState<String?>,
) {
    try {
        // The exception is checked first, so any token response that comes with it is ignored.
        if (tokenException != null) {
            Log.w(
                "MF_MICROSOFT",
                "TokenRequest failed type=${tokenException.type} code=${tokenException.code} error=${tokenException.error} errorDescription=${tokenException.errorDescription}",
                tokenException,
            )
            transientLoginError.value = context.getString(R.string.app_navigation_microsoft_sign_in_error)
            return
        }

        // A null response, a missing token or one made only of whitespace all become an empty
        // string here and fall through to the error path.
        val idToken = tokenResponse?.idToken?.trim().orEmpty()
        if (idToken.isNotBlank()) {
            // This early return still runs the finally block, so the in-progress flag is cleared
            // once loginWithMicrosoft returns.
            viewModel.loginWithMicrosoft(idToken, nonce, microsoftLoginSourceScreen.value)
            return
        }

        // Only the presence of an access token is logged, never its value.
        Log.w(
            "MF_MICROSOFT",
            "TokenResponse missing id_token; accessTokenPresent=${!tokenResponse?.accessToken.isNullOrBlank()}",
        )
        transientLoginError.value = context.getString(R.string.app_navigation_microsoft_sign_in_error)
    } finally {
        // Reset the sign-in state and release the auth service on every outcome.
        microsoftLoginInProgress.value = false
        microsoftLoginNonce.value = null
        authService.dispose()
    }
}
