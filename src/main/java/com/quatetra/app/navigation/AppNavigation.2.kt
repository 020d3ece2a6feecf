package com.quatetra.app.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.quatetra.app.R
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppUiState
import kotlinx.coroutines.launch

// Google sign-in flow and small helpers that read and set the login flags.
private fun isGoogleLoginInProgress(googleLoginInProgressState: MutableState<Boolean>): Boolean =
    googleLoginInProgressState.value

private fun isOtherLoginInProgress(otherLoginInProgressState: MutableState<Boolean>): Boolean =
    otherLoginInProgressState.value

private fun setGoogleLoginInProgress(
    googleLoginInProgressState: MutableState<Boolean>,
    value: Boolean,
) {
    googleLoginInProgressState.value = value
}

private fun handleGoogleSignIn(
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    uiStateProvider: State<AppUiState>,
    googleLoginInProgressState: MutableState<Boolean>,
    otherLoginInProgressState: MutableState<Boolean>,
    transientLoginErrorState: MutableState<String?>,
    credentialManager: CredentialManager,
    activity: androidx.fragment.app.FragmentActivity?,
    viewModel: AppStateViewModel,
) {
    // Starts nothing while state is loading or any login, Google or other, is running, so only one
    // credential request is outstanding at a time.
    if (
        appUiState(uiStateProvider).isLoading ||
            isGoogleLoginInProgress(googleLoginInProgressState) ||
            isOtherLoginInProgress(otherLoginInProgressState)
    ) {
        return
    }

    val serverClientId = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com"
        .trim()
    if (serverClientId.isBlank()) {
        setTransientLoginError(
            transientLoginErrorState,
            context.getString(R.string.app_navigation_google_client_id_missing),
        )
        return
    }

    // Clears an earlier message so it isn't shown during the new attempt.
    setTransientLoginError(transientLoginErrorState, null)
    // Set before the coroutine launches, so a second tap that arrives before it starts is already
    // rejected by the guard.
    setGoogleLoginInProgress(googleLoginInProgressState, true)

    // Offers every Google account on the device, not only ones that signed in before; a single
    // match may be picked without showing a chooser.
    val googleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(serverClientId)
        .setAutoSelectEnabled(true)
        .build()

    val request = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()

    scope.launch {
        try {
            val signInContext = activity ?: context
            val result = credentialManager.getCredential(
                context = signInContext,
                request = request,
            )
            val credential = result.credential
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                Log.d("GoogleLogin", "Google idToken received via CredentialManager")
                // The auth screen is read when the token arrives, not when the flow began.
                viewModel.loginWithGoogle(
                    idToken = idToken,
                    authScreen = appUiState(uiStateProvider).authScreen,
                )
            } else {
                Log.e("GoogleLogin", "Unexpected credential type: ${credential.type}")
                setTransientLoginError(
                    transientLoginErrorState,
                    context.getString(R.string.app_navigation_google_credential_error),
                )
            }
        } catch (e: GetCredentialCancellationException) {
            // Cancellation only logs and sets no error message.
            Log.d("GoogleLogin", "Google Sign-In cancelado por el usuario")
        } catch (e: GetCredentialException) {
            Log.e("GoogleLogin", "Google Sign-In error: ${e.message}", e)
            setTransientLoginError(
                transientLoginErrorState,
                context.getString(R.string.app_navigation_google_sign_in_error),
            )
        } catch (e: Exception) {
            // Any other exception in the block shows the same sign-in error as a credential
            // failure.
            Log.e("GoogleLogin", "Google Sign-In error inesperado: ${e.message}", e)
            setTransientLoginError(
                transientLoginErrorState,
                context.getString(R.string.app_navigation_google_sign_in_error),
            )
        } finally {
            // Runs after success, cancellation and every error, so the Google flag never stays set
            // and later taps pass the guard again.
            setGoogleLoginInProgress(googleLoginInProgressState, false)
        }
    }
}
