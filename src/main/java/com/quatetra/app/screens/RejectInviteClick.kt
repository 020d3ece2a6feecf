/*
 * Runs the reject-invite action as a click handler, following the accept flow but without a voice
 * id or refresh. A blank trimmed token sets an error and returns; otherwise a coroutine calls the
 * supplied reject function while the rejecting flag is set.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.network.ChoirInviteResponse
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectInviteClick(
    private val scope: CoroutineScope,
    private val inviteToken: MutableState<String>,
    private val onboardingError: MutableState<String?>,
    private val onRejectInvite: suspend (String) -> ChoirInviteResponse,
    private val onInviteTokenConsumed: () -> Unit,
    private val isRejectingInvite: MutableState<Boolean>,
    private val inviteResponse: MutableState<ChoirInviteResponse?>,
    private val inviteMessage: MutableState<String?>,
    private val selectedVoiceId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        val token = inviteToken.value.trim()
        if (token.isBlank()) {
            onboardingError.value = "Debes escribir un codigo de invitacion."
            return
        }
        scope.launch {
            try {
                isRejectingInvite.value = true
                onboardingError.value = null
                val response = onRejectInvite(token)
                // Only a status normalizing to "rejected" consumes the token; for example
                // "Rejected " does, while null or any other value keeps it.
                if (response.status?.trim()?.lowercase(Locale.ROOT) == "rejected") {
                    onInviteTokenConsumed()
                }
                applyInviteResponse(inviteResponse, inviteMessage, selectedVoiceId, response)
            } catch (error: Exception) {
                // A null or blank exception message falls back to the fixed text.
                onboardingError.value = error.message?.takeIf { it.isNotBlank() }
                    ?: "No pudimos rechazar la invitacion."
            } finally {
                isRejectingInvite.value = false
            }
        }
    }
}
