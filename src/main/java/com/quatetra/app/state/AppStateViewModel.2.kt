package com.quatetra.app.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.network.VerifyEmailRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Holds app-wide session and workspace state. Invitation calls report failures through the
 * returned response rather than by throwing.
 */
class AppStateViewModel : ViewModel() {
    private var lastProcessedVerificationToken: String? = null
    private var workspaceJob: Job? = null
    private val _uiState = MutableStateFlow(AppUiState())

    fun verifyEmail(token: String) {
        // Blank tokens and the token already being processed are ignored.
        val normalizedToken = token.trim().takeIf { it.isNotEmpty() } ?: return
        if (normalizedToken == lastProcessedVerificationToken) return
        // The token is recorded before the request starts, so a second call with the same token is
        // ignored even if the first attempt failed.
        lastProcessedVerificationToken = normalizedToken

        viewModelScope.launch {
            updateState {
                it.copy(
                    activeDestination = AppDestination.HOME,
                    authLoading = true,
                    authError = null
                )
            }

            try {
                val response = ApiClient.apiService.verifyEmail(
                    VerifyEmailRequest(normalizedToken)
                )
                persistAuthenticatedSession(
                    response = response,
                    credentialPrompt = null,
                    promptChoirSelection = true
                )
            } catch (e: HttpException) {
                val backendMessage = extractBackendMessageFromException(e)
                // A message from the backend takes precedence. The status code is mapped only when
                // the backend gives none.
                val authMessage = backendMessage ?: when (e.code()) {
                    409 -> text(R.string.app_state_verify_email_already_used)
                    410 -> text(R.string.app_state_verify_email_expired)
                    422 -> text(R.string.app_state_verify_email_invalid)
                    else -> text(
                        R.string.app_state_http_error_template,
                        e.code(),
                        text(R.string.app_state_verify_email_http_action)
                    )
                }
                // Any failure leaves the session unauthenticated and clears every loading and
                // refresh flag, so the UI doesn't stay stuck on a spinner.
                updateState {
                    it.copy(
                        authLoading = false,
                        authMessage = null,
                        authError = authMessage,
                        isBootstrapping = false,
                        isWorkspaceRefreshing = false,
                        isAuthenticated = false
                    )
                }
            } catch (e: Exception) {
                updateState {
                    it.copy(
                        authLoading = false,
                        authMessage = null,
                        authError = e.message ?: text(R.string.app_state_verify_email_error),
                        isBootstrapping = false,
                        isWorkspaceRefreshing = false,
                        isAuthenticated = false
                    )
                }
            }
        }
    }

    fun refreshWorkspace(
        blocking: Boolean = !_uiState.value.canRenderWorkspaceContext,
        navigateHomeAfterReady: Boolean = false,
        workspaceMessage: String? = null
    ) {
        // A blocking refresh always runs. A non-blocking one is dropped while a refresh is marked
        // in progress or the previous workspace job is still active.
        if (!blocking) {
            if (_uiState.value.isWorkspaceRefreshing) {
                return
            }
            if (workspaceJob?.isActive == true) {
                return
            }
        }

        bootstrapSession(
            promptChoirSelection = false,
            blocking = blocking,
            navigateHomeAfterReady = navigateHomeAfterReady,
            workspaceMessage = workspaceMessage
        )
    }

    suspend fun validateInviteToken(token: String): ChoirInviteResponse {
        val cleanToken = token.trim()
        // A blank token fails fast with status "invalid" and no network call. Thrown failures come
        // back as status "error" instead of propagating.
        if (cleanToken.isBlank()) {
            return ChoirInviteResponse(
                success = false,
                status = "invalid",
                message = text(R.string.app_state_invitation_invalid)
            )
        }

        return try {
            ApiClient.validateInviteToken(cleanToken)
        } catch (e: HttpException) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = extractBackendMessageFromException(e)
                    ?: text(R.string.app_state_invitation_validate_error)
            )
        } catch (e: Exception) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = e.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.app_state_invitation_validate_error)
            )
        }
    }

    suspend fun validateInvitation(token: String): ChoirInviteResponse {
        return validateInviteToken(token)
    }

    suspend fun acceptInvite(token: String, voiceId: Int? = null): ChoirInviteResponse {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return ChoirInviteResponse(
                success = false,
                status = "invalid",
                message = text(R.string.app_state_invitation_invalid)
            )
        }

        return try {
            val response = ApiClient.acceptInvite(cleanToken, voiceId)
            val status = response.status?.trim()?.lowercase()
            // Status is trimmed and lowercased before comparison. Only "accepted" and
            // "already_member" reload app state, and every other status is returned untouched.
            if (status == "accepted" || status == "already_member") {
                val invitation = response.item()
                // With no item in the response, choir id 0 is passed as the preferred choir.
                val acceptedChoirId = invitation?.resolvedChoirId() ?: 0
                val payload = resolveAppState(
                    promptSelection = false,
                    preferredChoirId = acceptedChoirId
                )
                // The current workspace is kept only if it could already be rendered before the
                // accept.
                applyResolvedPayload(
                    payload = payload,
                    promptChoirSelection = false,
                    keepWorkspace = _uiState.value.canRenderWorkspaceContext,
                    preferredChoirId = acceptedChoirId
                )
            }
            // The server response is returned whether or not app state was reloaded.
            response
        } catch (e: HttpException) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = extractBackendMessageFromException(e)
                    ?: text(R.string.app_state_invitation_accept_error)
            )
        } catch (e: Exception) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = e.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.app_state_invitation_accept_error)
            )
        }
    }

    suspend fun acceptInvitation(token: String, voiceId: Int? = null): ChoirInviteResponse {
        return acceptInvite(token, voiceId)
    }

    suspend fun rejectInvitation(token: String): ChoirInviteResponse {
        val cleanToken = token.trim()
        if (cleanToken.isBlank()) {
            return ChoirInviteResponse(
                success = false,
                status = "invalid",
                message = text(R.string.app_state_invitation_invalid)
            )
        }

        return try {
            ApiClient.rejectInvitation(cleanToken)
        } catch (e: HttpException) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = extractBackendMessageFromException(e)
                    ?: text(R.string.app_state_invitation_reject_error)
            )
        } catch (e: Exception) {
            ChoirInviteResponse(
                success = false,
                status = "error",
                message = e.message?.takeIf { it.isNotBlank() }
                    ?: text(R.string.app_state_invitation_reject_error)
            )
        }
    }
}
