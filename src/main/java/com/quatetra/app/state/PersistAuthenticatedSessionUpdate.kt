package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.LoginResponse
import com.quatetra.app.network.User
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.screens.RepertorioSection
import com.quatetra.app.session.SavedCredentials

/**
 * Builds the signed-in state after login. Missing permissions, actions and modules fall back to
 * default objects, and a missing menu becomes an empty list, so none of them is null.
 */
internal class PersistAuthenticatedSessionUpdate(
    private val user: User,
    private val accountCreatedAt: String?,
    private val photoUri: String,
    private val response: LoginResponse,
    private val credentialPrompt: SavedCredentials?,
    private val viewModel: AppStateViewModel,
    private val token: String,
    private val normalizedRole: String,
    private val initialChoirs: List<Choir>,
    private val initialActiveChoirId: Int,
    private val initialActiveChoir: Choir?,
) : (AppUiState) -> AppUiState {
    override fun invoke(current: AppUiState): AppUiState {
        // A null user id becomes 0, while a null creation date or a blank photo keeps the current
        // value. Navigation, score and event selections go back to Home with an empty back stack.
        // The gate returns to Loading until the workspace resolves. The login email is set to the
        // user's email.
        return current.copy(
            isLoggedIn = true,
            accessToken = token,
            userId = user.id ?: 0,
            userAccountCreatedAt = accountCreatedAt ?: current.userAccountCreatedAt,
            userName = user.displayName(),
            userEmail = user.email.orEmpty(),
            profilePhotoUri = photoUri.takeIf { it.isNotBlank() } ?: current.profilePhotoUri,
            userRole = normalizedRole,
            choirs = initialChoirs,
            activeChoirId = initialActiveChoirId,
            activeChoir = initialActiveChoir,
            permissions = response.permissions ?: ChoirPermissions(),
            actions = response.actions ?: WorkspaceActions(),
            modules = response.modules ?: WorkspaceModules(),
            menu = response.menu.orEmpty(),
            plan = response.plan,
            planStatus = response.plan_status.orEmpty(),
            selectedDestination = AppDestination.Home,
            navigationBackStack = emptyList(),
            openedScoreId = null,
            openedScoreChoirId = null,
            openedEventQrId = null,
            isLoading = false,
            gate = AppGate.Loading,
            repertorioSection = RepertorioSection.PARTITURAS,
            showOnboardingWeb = false,
            // Offer to save credentials only once and only when none are stored yet
            pendingCredentials = if (credentialPrompt != null &&
                !viewModel.credentialStore.hasCredentials() &&
                !viewModel.credentialStore.hasSeenSavePrompt()
            ) {
                credentialPrompt
            } else {
                null
            },
            authScreen = AuthScreen.Login,
            errorMessage = null,
            registrationEmail = user.email.orEmpty(),
            registrationFieldErrors = emptyMap(),
        )
    }
}
