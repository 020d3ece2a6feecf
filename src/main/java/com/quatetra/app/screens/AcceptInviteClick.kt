/*
 * Runs the accept-invite action when used as a click handler. It trims the typed token and stops
 * with an error if the token is blank. Otherwise it launches a coroutine that calls the supplied
 * accept function with the token and the selected voice id. The shared busy and error states are
 * set around that call, and any response that comes back is handed to applyInviteResponse.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.network.ChoirInviteResponse
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptInviteClick(
    private val scope: CoroutineScope,
    private val inviteToken: MutableState<String>,
    private val onboardingError: MutableState<String?>,
    private val onAcceptInvite: suspend (String, Int?) -> ChoirInviteResponse,
    private val onInviteTokenConsumed: () -> Unit,
    private val onRefresh: () -> Unit,
    private val isAcceptingInvite: MutableState<Boolean>,
    private val selectedVoiceId: MutableState<Int?>,
    private val inviteResponse: MutableState<ChoirInviteResponse?>,
    private val inviteMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val token = inviteToken.value.trim()
        if (token.isBlank()) {
            onboardingError.value = "Debes escribir un codigo de invitacion."
            return
        }
        scope.launch {
            try {
                isAcceptingInvite.value = true
                onboardingError.value = null
                val response = onAcceptInvite(token, selectedVoiceId.value)
                val status = response.status?.trim()?.lowercase(Locale.ROOT)
                // Status is trimmed and lowercased first, so " Accepted " matches; a null status
                // skips consuming the token and refreshing.
                if (status in setOf("accepted", "already_member")) {
                    onInviteTokenConsumed()
                    onRefresh()
                }
                applyInviteResponse(inviteResponse, inviteMessage, selectedVoiceId, response)
            } catch (error: Exception) {
                onboardingError.value = error.message?.takeIf { it.isNotBlank() }
                    ?: "No pudimos aceptar la invitacion."
            } finally {
                // Cleared in finally so the busy flag resets on success or exception.
                isAcceptingInvite.value = false
            }
        }
    }
}
