/*
 * Picks the screen to show from the view model's AppUiState and runs the sign-in flows that feed
 * it. When logged out it shows one of the auth screens; when logged in it passes through a chain
 * of early returns (loading, onboarding web, gate screens) before it reaches the navigation shell.
 * Google sign-in goes through Credential Manager, and Microsoft sign-in goes through an AppAuth
 * authorization-code request carrying a nonce and a code verifier. The composable and the
 * top-level helpers share remembered MutableState flags: the in-progress flags, a transient error,
 * the nonce and the source screen. Keyed LaunchedEffects handle deep links, push registration, the
 * server theme, pending invitations and attendance polling.
 */
package com.quatetra.app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.quatetra.app.BuildConfig
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.push.PushRegistrationManager
import com.quatetra.app.screens.CompleteProfileWebScreen
import com.quatetra.app.screens.LoginScreen
import com.quatetra.app.screens.OnboardingRequiredScreen
import com.quatetra.app.screens.OnboardingWebScreen
import com.quatetra.app.screens.RegisterScreen
import com.quatetra.app.screens.RegistrationPendingScreen
import com.quatetra.app.screens.SelectChoirScreen
import com.quatetra.app.screens.WorkspaceLoadErrorScreen
import com.quatetra.app.session.BiometricAuth
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SessionManager
import com.quatetra.app.state.AppGate
import com.quatetra.app.state.AppStateViewModel
import com.quatetra.app.state.AppStateViewModelFactory
import com.quatetra.app.state.AppUiState
import com.quatetra.app.state.AuthScreen
import com.quatetra.app.ui.theme.ThemeMode
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * 120_000 ms is two minutes between central-navigation attendance refreshes in the polling loop
 * below.
 */
private const val CENTRAL_NAV_ATTENDANCE_POLL_MS = 120_000L
/**
 * Log tag shared by every log line of the Google sign-in coroutine.
 */
private const val GOOGLE_LOGIN_TAG = "GoogleLogin"

@Composable
fun AppNavigation(
    sessionManager: SessionManager,
    currentThemeMode: ThemeMode,
    deepLinkVerificationToken: String? = null,
    deepLinkInvitationToken: String? = null,
    deepLinkNotificationTarget: PushNotificationTarget? = null,
    onDeepLinkNotificationConsumed: () -> Unit = {},
    onRequestNotificationPermission: () -> Unit = {},
    onThemeModeChange: (ThemeMode) -> Unit,
) {
    val context = LocalContext.current
    // Null when the host is not a FragmentActivity. In that case the biometric button only shows
    // the missing-credentials error, and Google sign-in falls back to the plain context.
    val activity = context as? FragmentActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on context so recompositions reuse one store, and so the view-model factory below
    // keeps the same instance.
    val credentialStore = remember(context) { CredentialStore(context) }
    val credentialManager = remember(context) { CredentialManager.create(context) }
    val scope = rememberCoroutineScope()
    // viewModel() only calls the factory when no AppStateViewModel exists yet for the owner, so a
    // later factory does not replace a live view model.
    val viewModelFactory = remember(sessionManager, credentialStore) {
        AppStateViewModelFactory(
            sessionManager = sessionManager,
            credentialStore = credentialStore,
        )
    }
    val viewModel: AppStateViewModel = viewModel(factory = viewModelFactory)
    // The State holder is kept as well as the delegated value. Helpers and coroutines that receive
    // it read .value when they run, not the snapshot from this composition.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    val suggestedChoirSuffix = stringResource(R.string.app_navigation_suggested_choir_suffix)
    val suggestedChoirDefaultName = stringResource(R.string.app_navigation_suggested_choir_default)
    // Recomputed only when the name or either string resource changes. For example, userName "ana
    // lópez" gives "Ana" followed by the suffix.
    val suggestedChoirName = remember(uiState.userName, suggestedChoirSuffix, suggestedChoirDefaultName) {
        buildSuggestedChoirName(uiState.userName, suggestedChoirSuffix, suggestedChoirDefaultName)
    }
    // Read from the session store once when first composed. A blank or whitespace-only saved token
    // becomes null, so later isNullOrBlank checks treat it as no invitation.
    val pendingInvitationToken = remember {
        mutableStateOf(sessionManager.getPendingInviteToken().trim().takeIf { it.isNotEmpty() })
    }
    // Cached flag. It is refreshed when login state changes, set true by the save-credentials
    // action, and set false on revoke.
    val hasSavedCredentials = remember { mutableStateOf(credentialStore.hasCredentials()) }
    // Holds the nonce across the browser round trip. The launcher callback compares against it,
    // and every failure path there resets it to null.
    val microsoftLoginNonce = remember { mutableStateOf<String?>(null) }
    // Each flow's flag is checked by both login starters, so only one Google or Microsoft attempt
    // runs at a time.
    val googleLoginInProgress = remember { mutableStateOf(false) }
    val microsoftLoginInProgress = remember { mutableStateOf(false) }
    // Local error shown only when uiState.errorMessage is null. Most user actions clear it before
    // calling the view model.
    val transientLoginError = remember { mutableStateOf<String?>(null) }
    // Records whether Microsoft login started from Login or Register. The token handler receives
    // it together with the nonce.
    val microsoftLoginSourceScreen = remember { mutableStateOf(AuthScreen.Login) }
    val biometricAvailable = remember(context) { BiometricAuth.isAvailable(context) }

    // Shared by the onboarding screen and the shell so both sign out the same way.
    val performLogout = {
        viewModel.logout()
    }

    // Runs again on every login or logout, so the biometric button reflects credentials stored or
    // removed during that change.
    LaunchedEffect(uiState.isLoggedIn) {
        hasSavedCredentials.value = credentialStore.hasCredentials()
    }

    // Keyed on the capability as well as login, so push is turned off when either is lost. The
    // permission request and device registration happen each time the combined value becomes true.
    LaunchedEffect(uiState.isLoggedIn, uiState.capabilities?.canUsePushNotifications()) {
        val canUsePush = uiState.isLoggedIn && uiState.capabilities?.canUsePushNotifications() == true
        PushRegistrationManager.setPushAllowed(canUsePush)
        if (canUsePush) {
            onRequestNotificationPermission()
            PushRegistrationManager.registerDevice(context)
        }
    }

    // Receives the browser result. Three checks (no intent, an AppAuth error, a missing code or
    // nonce) each reset the progress flag and nonce and show the same generic error before
    // returning.
    val microsoftSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val intent = result.data
        if (intent == null) {
            Log.w("MF_MICROSOFT", "Microsoft auth returned no intent data")
            microsoftLoginInProgress.value = false
            microsoftLoginNonce.value = null
            transientLoginError.value = context.getString(R.string.app_navigation_microsoft_sign_in_error)
            return@rememberLauncherForActivityResult
        }

        // AppAuth puts an AuthorizationException in the result intent on errors and user
        // cancellation, so cancelling the browser also ends up here.
        val authException = AuthorizationException.fromIntent(intent)
        if (authException != null) {
            Log.w(
                "MF_MICROSOFT",
                "AuthorizationException type=${authException.type} code=${authException.code} " +
                    "error=${authException.error} errorDescription=${authException.errorDescription}",
                authException,
            )
            microsoftLoginInProgress.value = false
            microsoftLoginNonce.value = null
            transientLoginError.value = context.getString(R.string.app_navigation_microsoft_sign_in_error)
            return@rememberLauncherForActivityResult
        }

        val authResponse = AuthorizationResponse.fromIntent(intent)
        // A null response or null code collapses to an empty string, so a single isBlank check
        // covers both cases.
        val authorizationCode = authResponse?.authorizationCode?.trim().orEmpty()
        // Empty if the nonce state no longer holds the value set when the request started. That is
        // treated as a failure below.
        val nonce = microsoftLoginNonce.value?.trim().orEmpty()

        if (authResponse == null || authorizationCode.isBlank() || nonce.isBlank()) {
            Log.w(
                "MF_MICROSOFT",
                "AuthorizationResponse missing code=${authorizationCode.isNotBlank()} nonce=${nonce.isNotBlank()}",
            )
            microsoftLoginInProgress.value = false
            microsoftLoginNonce.value = null
            transientLoginError.value = context.getString(R.string.app_navigation_microsoft_sign_in_error)
            return@rememberLauncherForActivityResult
        }

        // The response carries the original request, so the exchange request includes the code
        // verifier set in buildMicrosoftAuthorizationRequest.
        val tokenRequest = authResponse.createTokenExchangeRequest()
        // The service is handed to handleMicrosoftSignInResult rather than released here, because the
        // token request finishes after this callback has returned.
        val authorizationService = AuthorizationService(context, microsoftAppAuthConfiguration)

        // The token callback runs outside composition, so the result goes through the view model's
        // scope, which outlives a recreated screen: the sign-in goes on and the service is
        // disposed even if AppNavigation leaves composition before the token exchange returns.
        authorizationService.performTokenRequest(tokenRequest) { tokenResponse, tokenException ->
            viewModel.viewModelScope.launch {
                handleMicrosoftSignInResult(
                    tokenResponse = tokenResponse,
                    tokenException = tokenException,
                    nonce = nonce,
                    context = context,
                    viewModel = viewModel,
                    authService = authorizationService,
                    transientLoginError = transientLoginError,
                    microsoftLoginSourceScreen = microsoftLoginSourceScreen,
                    microsoftLoginInProgress = microsoftLoginInProgress,
                    microsoftLoginNonce = microsoftLoginNonce,
                )
            }
        }
    }

    // Keyed on the token, so each distinct verification token is sent once per composition. The
    // same value arriving again does not re-verify.
    LaunchedEffect(deepLinkVerificationToken) {
        deepLinkVerificationToken?.let { token ->
            viewModel.verifyEmail(token)
        }
    }

    // Blank tokens are ignored. A valid one is saved in the session so it survives a restart.
    // Updating the state also re-triggers the invitation effect below.
    LaunchedEffect(deepLinkInvitationToken) {
        deepLinkInvitationToken?.trim()?.takeIf { it.isNotEmpty() }?.let { token ->
            pendingInvitationToken.value = token
            sessionManager.savePendingInviteToken(token)
        }
    }

    // A target that arrives before login or before the gate is Ready waits. The effect re-runs on
    // those keys and opens the detail once both hold; only then is the consumed callback called.
    LaunchedEffect(deepLinkNotificationTarget, uiState.isLoggedIn, uiState.gate) {
        val target = deepLinkNotificationTarget ?: return@LaunchedEffect
        if (uiState.isLoggedIn && uiState.gate == AppGate.Ready) {
            viewModel.openNotificationDetail(target)
            onDeepLinkNotificationConsumed()
        }
    }

    // A userId of 0 or less means no user is loaded yet. runCatching drops any request failure, so
    // the local theme stays in place.
    LaunchedEffect(uiState.isLoggedIn, uiState.userId) {
        if (!uiState.isLoggedIn || uiState.userId <= 0) return@LaunchedEffect
        val serverPreference = runCatching {
            ApiClient.apiService.getUserPreferences().preferences
                ?.takeIf { it.hasExplicitThemePreference() }
                ?.themeMode()
        }.getOrNull()
        // Only an explicit server preference that differs from the current mode triggers the
        // callback, which avoids a redundant theme change on every login.
        if (serverPreference != null && serverPreference != currentThemeMode) {
            onThemeModeChange(serverPreference)
        }
    }

    // With a pending invitation, the first time the workspace is Ready the user is sent to Choirs,
    // where the invitation is handled.
    LaunchedEffect(uiState.isLoggedIn, uiState.gate, pendingInvitationToken.value) {
        if (uiState.isLoggedIn && !pendingInvitationToken.value.isNullOrBlank() && uiState.gate == AppGate.Ready) {
            viewModel.navigate(AppDestination.Choirs)
        }
    }

    // On Register or RegistrationPending, back returns to Login and clears the local error. On
    // Login no handler is installed, so back leaves the screen normally.
    if (!uiState.isLoggedIn && uiState.authScreen != AuthScreen.Login) {
        BackHandler {
            transientLoginError.value = null
            viewModel.openLoginScreen()
        }
    }

    // The observer is added once per lifecycle owner (one added again while resumed gets an
    // ON_RESUME of its own at once) and reads the current state when the event comes. The
    // foreground refresh is skipped while a load is already running or the gate isn't Ready.
    val resumedUiState by rememberUpdatedState(uiState)
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                resumedUiState.isLoggedIn &&
                resumedUiState.gate == AppGate.Ready &&
                !resumedUiState.isLoading
            ) {
                viewModel.onForegroundResumed()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Shown while the view model holds credentials waiting for a save decision. Tapping outside
    // the dialog and Cancel use the same dismiss action.
    val pendingCredentials = uiState.pendingCredentials
    if (pendingCredentials != null) {
        AlertDialog(
            onDismissRequest = DismissSavePromptAction(credentialStore, viewModel),
            confirmButton = {
                TextButton(
                    onClick = SaveCredentialsAction(credentialStore, pendingCredentials, viewModel, hasSavedCredentials),
                ) { Text(stringResource(R.string.app_navigation_save_access_confirm)) }
            },
            dismissButton = {
                TextButton(
                    onClick = DismissSavePromptAction(credentialStore, viewModel),
                ) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.app_navigation_save_access_title)) },
            text = { Text(stringResource(R.string.app_navigation_save_access_message)) },
        )
    }

    // Logged-out branch. Any auth screen other than the three handled renders nothing, and the
    // return keeps all workspace gating and the shell from composing.
    if (!uiState.isLoggedIn) {
        when (uiState.authScreen) {
            // The pending invitation token is passed to register so a new account can be created
            // with the invitation still attached.
            AuthScreen.Register -> RegisterScreen(
                onRegisterClick = { firstName, lastName, email, password, confirmPassword, acceptedTerms ->
                    transientLoginError.value = null
                    viewModel.register(
                        firstName,
                        lastName,
                        email,
                        password,
                        confirmPassword,
                        acceptedTerms,
                        pendingInvitationToken.value,
                    )
                },
                onGoToLogin = {
                    transientLoginError.value = null
                    viewModel.openLoginScreen()
                },
                onGoogleRegisterClick = { handleGoogleSignIn(context, scope, uiStateHolder, googleLoginInProgress, microsoftLoginInProgress, transientLoginError, credentialManager, activity, viewModel) },
                onMicrosoftRegisterClick = {
                    startMicrosoftLogin(
                        context = context,
                        launcher = microsoftSignInLauncher,
                        uiState = uiStateHolder,
                        googleLoginInProgress = googleLoginInProgress,
                        microsoftLoginInProgress = microsoftLoginInProgress,
                        transientLoginError = transientLoginError,
                        microsoftLoginNonce = microsoftLoginNonce,
                        microsoftLoginSourceScreen = microsoftLoginSourceScreen,
                        source = AuthScreen.Register,
                    )
                },
                isLoading = uiState.isLoading,
                isGoogleLoading = googleLoginInProgress.value,
                isMicrosoftLoading = microsoftLoginInProgress.value,
                errorMessage = uiState.errorMessage ?: transientLoginError.value,
                fieldErrors = uiState.registrationFieldErrors,
            )

            // Shows the email and verification window from the registration result; its only
            // action goes back to Login.
            AuthScreen.RegistrationPending -> RegistrationPendingScreen(
                email = uiState.registrationEmail,
                verificationWindowHours = uiState.registrationWindowHours,
                message = uiState.registrationMessage,
                onGoToLogin = {
                    transientLoginError.value = null
                    viewModel.openLoginScreen()
                },
            )

            // The email field is prefilled from registrationEmail, so the address just registered
            // carries over to Login.
            AuthScreen.Login -> LoginScreen(
                email = uiState.registrationEmail,
                onLogin = { email, password ->
                    transientLoginError.value = null
                    viewModel.login(email, password)
                },
                onRegister = {
                    transientLoginError.value = null
                    viewModel.openRegisterScreen()
                },
                onGoogle = { handleGoogleSignIn(context, scope, uiStateHolder, googleLoginInProgress, microsoftLoginInProgress, transientLoginError, credentialManager, activity, viewModel) },
                onMicrosoft = {
                    startMicrosoftLogin(
                        context = context,
                        launcher = microsoftSignInLauncher,
                        uiState = uiStateHolder,
                        googleLoginInProgress = googleLoginInProgress,
                        microsoftLoginInProgress = microsoftLoginInProgress,
                        transientLoginError = transientLoginError,
                        microsoftLoginNonce = microsoftLoginNonce,
                        microsoftLoginSourceScreen = microsoftLoginSourceScreen,
                        source = AuthScreen.Login,
                    )
                },
                hasSavedCredentials = hasSavedCredentials.value,
                biometricAvailable = biometricAvailable,
                onBiometric = {
                    val saved = credentialStore.loadCredentials()
                    if (saved != null && activity != null) {
                        // The biometric prompt only unlocks credentials already saved on the
                        // device. On success the login is retried with them; errors go to the
                        // transient error state.
                        BiometricAuth.authenticate(
                            activity = activity,
                            title = context.getString(R.string.biometric_prompt_title),
                            subtitle = context.getString(R.string.biometric_prompt_subtitle),
                            cancelButtonText = context.getString(R.string.biometric_prompt_cancel),
                            authenticationFailedMessage = context.getString(R.string.biometric_error_not_recognized),
                            onSuccess = RetryLoginAction(viewModel, saved, transientLoginError),
                            onError = LoginErrorHandler(transientLoginError),
                        )
                    } else {
                        // Also reached when a saved login exists but activity is null, because the
                        // prompt needs a FragmentActivity.
                        transientLoginError.value = context.getString(R.string.app_navigation_biometric_credentials_missing)
                    }
                },
                loading = uiState.isLoading,
                googleLoginInProgress = googleLoginInProgress.value,
                microsoftLoginInProgress = microsoftLoginInProgress.value,
                errorMessage = uiState.errorMessage ?: transientLoginError.value,
            )

            else -> Unit
        }
        return
    }

    // While a chosen choir is loading, the full loading screen replaces everything, including the
    // shell.
    if (uiState.pendingChoirId > 0 && uiState.isWorkspaceRefreshing) {
        WorkspaceLoadingScreen()
        return
    }

    // Waits for the first resolution of state. A Loading gate blocks only when there is no
    // workspace context; with context, Loading falls through and the shell keeps showing the
    // current workspace.
    if (!uiState.isInitialStateResolved || (uiState.gate == AppGate.Loading && !uiState.canRenderWorkspaceContext)) {
        WorkspaceLoadingScreen()
        return
    }

    // The onboarding web view overrides every gate. Close and dismiss both end it the same way.
    if (uiState.showOnboardingWeb) {
        OnboardingWebScreen(
            onClose = { viewModel.closeOnboardingWeb() },
            onDismiss = { viewModel.closeOnboardingWeb() },
        )
        return
    }

    // Every gate except Loading and Ready returns after drawing its screen, so only those two
    // reach the shell. Login draws nothing here.
    when (uiState.gate) {
        AppGate.Loading -> Unit
        // Both finishing and retrying force a workspace refresh, which decides the next gate.
        AppGate.CompleteProfile -> {
            CompleteProfileWebScreen(
                onDone = { viewModel.refreshWorkspace(force = true) },
                onRetry = { viewModel.refreshWorkspace(force = true) },
            )
            return
        }
        // Error precedence is the workspace error, then the recovery notice if it is visible, then
        // the local transient error.
        AppGate.Onboarding -> {
            OnboardingRequiredScreen(
                userName = uiState.userName,
                suggestedName = suggestedChoirName,
                pendingInviteToken = pendingInvitationToken.value,
                loading = uiState.isLoading || uiState.isWorkspaceRefreshing,
                errorMessage = uiState.workspaceErrorMessage
                    ?: uiState.workspaceRecoveryNoticeMessage.takeIf { uiState.hasVisibleWorkspaceRecoveryNotice }
                    ?: transientLoginError.value,
                onCreateChoir = { name ->
                    transientLoginError.value = null
                    viewModel.createChoir(name)
                },
                onValidateInvite = { token -> viewModel.validateInviteToken(token) },
                onAcceptInvite = { token, choirId -> viewModel.acceptInvite(token, choirId) },
                onRejectInvite = { token -> viewModel.rejectInvitation(token) },
                onClearInvite = {
                    pendingInvitationToken.value = null
                    sessionManager.clearPendingInviteToken()
                },
                onRetry = { viewModel.refreshWorkspace(force = true) },
                onSignOut = performLogout,
            )
            return
        }
        // SelectChoir blocks only when no workspace can be rendered. With a usable context it
        // falls through, and the shell is shown instead.
        AppGate.SelectChoir -> if (!uiState.canRenderWorkspaceContext) {
            SelectChoirScreen(
                activeChoirId = uiState.activeChoirId,
                choirs = uiState.choirs,
                pendingChoirId = uiState.pendingChoirId,
                isLoading = uiState.isWorkspaceRefreshing,
                externalErrorMessage = uiState.workspaceErrorMessage
                    ?: uiState.workspaceRecoveryNoticeMessage.takeIf { uiState.hasVisibleWorkspaceRecoveryNotice },
                onRetry = { viewModel.refreshWorkspace(force = true) },
                onChoirSelected = { viewModel.switchChoir(choirId = it, force = false) },
                onContinue = { viewModel.continueFromChoirSelection() },
            )
            return
        }
        // A null workspace error is passed as an empty message; retry forces a refresh.
        AppGate.Error -> {
            WorkspaceLoadErrorScreen(
                message = uiState.workspaceErrorMessage ?: "",
                onRetry = { viewModel.refreshWorkspace(force = true) },
            )
            return
        }
        AppGate.Ready -> Unit
        AppGate.Login -> return
    }

    // Chrome and in-app back are used only when Ready and not on a bare Home root, and never on
    // the full-screen ScoreViewer or EventQr. For example, Home with an empty back stack gives
    // false, so back leaves the app.
    val showAppChrome = uiState.gate == AppGate.Ready &&
        (uiState.selectedDestination != AppDestination.Home || uiState.navigationBackStack.isNotEmpty()) &&
        uiState.selectedDestination !in listOf(AppDestination.ScoreViewer, AppDestination.EventQr)

    // When disabled, back is not consumed here and goes to the screen's own handlers or the
    // system.
    BackHandler(enabled = showAppChrome) {
        viewModel.navigateBack()
    }

    // Periodically refreshes the attendance event shown in the central navigation.
    LaunchedEffect(uiState.activeChoirId, uiState.gate) {
        // Only polls with a Ready gate and a real choir. Changing either key cancels the loop and
        // starts a new one, so the first refresh comes one full interval after the change.
        if (uiState.gate != AppGate.Ready || uiState.activeChoirId <= 0) return@LaunchedEffect
        while (true) {
            delay(CENTRAL_NAV_ATTENDANCE_POLL_MS)
            viewModel.refreshCentralNavAttendanceEvent()
        }
    }

    // From here on the gate is Ready or Loading with context. All workspace navigation and
    // invitation actions go through view-model calls or the shared invitation state.
    ResponsiveNavigationShell(
        uiState = uiState,
        themeMode = currentThemeMode,
        onThemeModeChange = onThemeModeChange,
        onProfileUpdated = { name, profilePhoto -> viewModel.onProfileUpdated(name, profilePhoto) },
        onNavigate = { viewModel.navigate(it) },
        onSelectChoir = { viewModel.switchChoir(it, force = false) },
        onRefresh = { viewModel.refreshWorkspace(force = false) },
        onChoirLeft = { viewModel.onChoirLeft(it) },
        onAttendance = { viewModel.openAttendance(it) },
        onAttendanceMenu = { viewModel.openAttendanceFromMoreMenu() },
        onOpenScore = { scoreId, mode -> viewModel.openScoreViewer(scoreId, mode) },
        onCloseScore = { viewModel.closeScoreViewer() },
        onOpenEventQr = { eventId -> viewModel.openEventQr(eventId) },
        onCloseEventQr = { viewModel.closeEventQr() },
        onOpenLibrary = { viewModel.openLibrary() },
        onOpenScores = { viewModel.openScores() },
        onOpenAudio = { viewModel.openAudio() },
        onOpenPlans = { viewModel.navigate(AppDestination.Plans) },
        onOpenNotifications = { viewModel.openNotificationInbox() },
        onOpenNotificationDetail = { target -> viewModel.openNotificationDetailFromInbox(target) },
        onCreateChoir = { name -> viewModel.createChoir(name) },
        onBack = { viewModel.navigateBack() },
        onDismissRecovery = { viewModel.dismissWorkspaceRecoveryNotice() },
        onCloseNotification = { viewModel.closeNotificationDetail() },
        onOpenInvite = { token ->
            viewModel.openChoirsWithPendingInvitationToken(token)
            // Choirs reads the pending token from here; the view model saved it to the store.
            pendingInvitationToken.value = sessionManager.getPendingInviteToken().trim().takeIf { it.isNotEmpty() }
        },
        onOpenSendNotice = { viewModel.openSendNotice() },
        onCloseSendNotice = { viewModel.closeSendNotice() },
        pendingInvitationToken = pendingInvitationToken.value,
        onClearInvite = {
            pendingInvitationToken.value = null
            sessionManager.clearPendingInviteToken()
        },
        onValidateInvite = { token -> viewModel.validateInviteToken(token) },
        onAcceptInvite = { token, choirId -> viewModel.acceptInvite(token, choirId) },
        onRejectInvite = { token -> viewModel.rejectInvitation(token) },
        onSignOut = performLogout,
        hasSavedCredentials = hasSavedCredentials.value,
        onRevokeSavedAccess = {
            credentialStore.revokeSavedDeviceAccess()
            hasSavedCredentials.value = false
            Toast.makeText(
                context,
                context.getString(R.string.profile_saved_access_revoked),
                Toast.LENGTH_SHORT,
            ).show()
        },
        onDismissCentralQrFabPulse = { choirId, eventId ->
            viewModel.dismissCentralQrFabPulse(choirId, eventId)
        },
        onSuppressCentralQrFab = { eventId ->
            viewModel.suppressCentralQrFabAfterSuccessfulScan(uiState.activeChoirId, eventId)
        },
        onSyncCentralNavAttendance = { eventId ->
            viewModel.syncCentralNavAttendanceEventIdFromHome(eventId)
        },
    )
}

// Google sign-in flow and small helpers that read and set the login flags.
private fun isGoogleLoginInProgress(googleLoginInProgressState: MutableState<Boolean>): Boolean =
    googleLoginInProgressState.value

/**
 * Used by the Google flow to read the Microsoft flag, so one flow cannot start while the other
 * runs.
 */
private fun isOtherLoginInProgress(otherLoginInProgressState: MutableState<Boolean>): Boolean =
    otherLoginInProgressState.value

private fun setGoogleLoginInProgress(
    googleLoginInProgressState: MutableState<Boolean>,
    value: Boolean,
) {
    googleLoginInProgressState.value = value
}

// Reads the state when called, so a coroutine sees the value current at that moment.
private fun appUiState(uiStateProvider: State<AppUiState>): AppUiState = uiStateProvider.value

private fun setTransientLoginError(transientLoginErrorState: MutableState<String?>, message: String?) {
    transientLoginErrorState.value = message
}

/**
 * Order matters: guards, then the client-id check, then clearing the error and raising the flag
 * before launching. Raising the flag first lets a second tap be rejected while the first request
 * is still in flight.
 */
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
    // Rejected silently while the view model is loading or either sign-in flow is running.
    if (
        appUiState(uiStateProvider).isLoading ||
            isGoogleLoginInProgress(googleLoginInProgressState) ||
            isOtherLoginInProgress(otherLoginInProgressState)
    ) {
        return
    }

    // Comes from the build configuration. A blank value shows an error and the flow never starts,
    // so the flag is not raised.
    val serverClientId = BuildConfig.MF_GOOGLE_SERVER_CLIENT_ID
        .trim()
    if (serverClientId.isBlank()) {
        setTransientLoginError(
            transientLoginErrorState,
            context.getString(R.string.app_navigation_google_client_id_missing),
        )
        return
    }

    setTransientLoginError(transientLoginErrorState, null)
    setGoogleLoginInProgress(googleLoginInProgressState, true)

    // Offers every Google account on the device, not only ones authorized before. Auto-select lets
    // a single eligible account sign in without a picker.
    val googleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(serverClientId)
        .setAutoSelectEnabled(true)
        .build()

    val request = GetCredentialRequest.Builder()
        .addCredentialOption(googleIdOption)
        .build()

    // The remembered scope is cancelled when AppNavigation leaves composition. The finally block
    // still runs then and lowers the flag.
    scope.launch {
        try {
            // The activity is preferred because Credential Manager shows its UI from the given
            // context.
            val signInContext = activity ?: context
            val result = credentialManager.getCredential(
                context = signInContext,
                request = request,
            )
            val credential = result.credential
            // Only a Google ID token credential is accepted; any other type gives the credential
            // error.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                Log.d(GOOGLE_LOGIN_TAG, "Google idToken received via CredentialManager")
                // authScreen is read when the token arrives, not when the button was tapped.
                viewModel.loginWithGoogle(
                    idToken = idToken,
                    authScreen = appUiState(uiStateProvider).authScreen,
                )
            } else {
                Log.e(GOOGLE_LOGIN_TAG, "Unexpected credential type: ${credential.type}")
                setTransientLoginError(
                    transientLoginErrorState,
                    context.getString(R.string.app_navigation_google_credential_error),
                )
            }
        } catch (e: GetCredentialCancellationException) {
            // Cancellation by the user shows no error; the finally block still resets the flag.
            Log.d(GOOGLE_LOGIN_TAG, "Google Sign-In cancelado por el usuario")
        } catch (e: GetCredentialException) {
            Log.e(GOOGLE_LOGIN_TAG, "Google Sign-In error: ${e.message}", e)
            setTransientLoginError(
                transientLoginErrorState,
                context.getString(R.string.app_navigation_google_sign_in_error),
            )
        } catch (e: Exception) {
            Log.e(GOOGLE_LOGIN_TAG, "Google Sign-In error inesperado: ${e.message}", e)
            setTransientLoginError(
                transientLoginErrorState,
                context.getString(R.string.app_navigation_google_sign_in_error),
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the Google button never stays
            // stuck in loading.
            setGoogleLoginInProgress(googleLoginInProgressState, false)
        }
    }
}

/**
 * Starts the browser step. The progress flag set here is lowered by the launcher callback on
 * failure paths or by the token-result handler.
 */
private fun startMicrosoftLogin(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uiState: State<AppUiState>,
    googleLoginInProgress: MutableState<Boolean>,
    microsoftLoginInProgress: MutableState<Boolean>,
    transientLoginError: MutableState<String?>,
    microsoftLoginNonce: MutableState<String?>,
    microsoftLoginSourceScreen: MutableState<AuthScreen>,
    source: AuthScreen,
) {
    val state = uiState.value
    // Same guard as Google: no start while loading or while either flow is in progress.
    if (state.isLoading || isGoogleLoginInProgress(googleLoginInProgress) || isLoginInProgress(microsoftLoginInProgress)) {
        return
    }

    // A blank client id shows an error before any state is touched, so no nonce or source screen
    // is left behind.
    val clientId = BuildConfig.MF_MICROSOFT_CLIENT_ID.trim()
    if (clientId.isBlank()) {
        setTransientLoginError(
            transientLoginError,
            context.getString(R.string.app_navigation_microsoft_client_id_missing),
        )
        return
    }
    setTransientLoginError(transientLoginError, null)

    // The nonce is stored before launch so the callback can check it exists and pass it on with
    // the tokens.
    val nonce = randomUrlSafeToken()
    setNonce(microsoftLoginNonce, nonce)
    setPendingScreen(microsoftLoginSourceScreen, source)
    setLoginInProgress(microsoftLoginInProgress, true)

    val request = buildMicrosoftAuthorizationRequest(clientId, nonce)
    val authorizationService = AuthorizationService(context, microsoftAppAuthConfiguration)
    val intent = authorizationService.getAuthorizationRequestIntent(request)
    // The authorization intent opens the sign-in page; its result comes back through the launcher
    // given by AppNavigation.
    launcher.launch(intent)
}

/**
 * Endpoints are built from the authority, which always ends with a slash. For example, authority
 * "X/" gives "X/oauth2/v2.0/authorize" and "X/oauth2/v2.0/token".
 */
private fun buildMicrosoftAuthorizationRequest(
    clientId: String,
    nonce: String,
): AuthorizationRequest {
    val authority = microsoftAuthority()
    val serviceConfig =
        AuthorizationServiceConfiguration(
            Uri.parse("${authority}oauth2/v2.0/authorize"),
            Uri.parse("${authority}oauth2/v2.0/token"),
        )

    // Requests an authorization code for the custom-scheme redirect URI. The scopes ask for an
    // OpenID ID token with profile and email.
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
 * The Microsoft identity authority is a setting, like ApiClient's base URL: the system property
 * quatetra.microsoftAuthority (default Microsoft's common authority), so a run can point it at a
 * stand-in.
 */
private fun microsoftAuthority(): String =
    (System.getProperty("quatetra.microsoftAuthority") ?: "https://login.microsoftonline.com/common/")
        .trim()
        .let { if (it.endsWith("/")) it else "$it/" }

/**
 * AppAuth connects over HTTPS only. Plain HTTP is let through to 127.0.0.1 alone (an authority
 * pointed at a local stand-in), as res/xml/network_security_config.xml does for the app.
 */
private val microsoftAppAuthConfiguration: AppAuthConfiguration = AppAuthConfiguration.Builder()
    .setConnectionBuilder { uri ->
        if (uri.scheme == "http" && uri.host == "127.0.0.1") {
            URL(uri.toString()).openConnection() as HttpURLConnection
        } else {
            DefaultConnectionBuilder.INSTANCE.openConnection(uri)
        }
    }
    .build()

/**
 * 32 random bytes encode to 43 URL-safe characters, since 256 bits in 6-bit characters is 42.67,
 * rounded up with no padding. NO_WRAP keeps the string on one line. Used for both the nonce and
 * the code verifier.
 */
private fun randomUrlSafeToken(byteLength: Int = 32): String {
    val bytes = ByteArray(byteLength)
    // A new SecureRandom on each call, so the nonce and the verifier are drawn independently.
    SecureRandom().nextBytes(bytes)
    return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

/**
 * Full-screen centered spinner with a label. It paints its own background because it replaces the
 * whole UI during the early returns.
 */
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
internal fun buildSuggestedChoirName(userName: String, choirSuffix: String, defaultChoirName: String): String {
    // Takes the text before the first space of the trimmed name. For example, "  maría josé "
    // becomes "maría". A name without spaces is used whole, and only a literal space splits words.
    val baseName = userName.trim().substringBefore(" ").trim()
    // Only the first character changes case; the rest is kept. For example, "maría" becomes
    // "María" plus a space and the suffix, while a blank name gives the default name.
    return if (baseName.isBlank()) defaultChoirName else "${baseName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }} $choirSuffix"
}

/**
 * Generic flag reader; startMicrosoftLogin uses it for the Microsoft flag.
 */
private fun isLoginInProgress(state: MutableState<Boolean>): Boolean = state.value

private fun setLoginInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setLoginMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun setNonce(state: MutableState<String?>, nonce: String) {
    state.value = nonce
}

private fun setPendingScreen(
    state: MutableState<AuthScreen>,
    screen: AuthScreen,
) {
    state.value = screen
}
