/*
 * Starts invite validation from a button press. It trims the typed code and rejects a blank one
 * with an error, without calling the validator. Otherwise it launches validateInvite in the given
 * scope. The action returns right away, and the coroutine writes the busy flag and the results
 * later.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteResponse
import kotlinx.coroutines.launch

internal class ValidateInviteAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val inviteToken: androidx.compose.runtime.MutableState<String>,
    private val onboardingError: androidx.compose.runtime.MutableState<String?>,
    private val onValidateInvite: suspend (String) -> ChoirInviteResponse,
    private val isValidatingInvite: androidx.compose.runtime.MutableState<Boolean>,
    private val inviteResponse: androidx.compose.runtime.MutableState<ChoirInviteResponse?>,
    private val inviteMessage: androidx.compose.runtime.MutableState<String?>,
    private val selectedVoiceId: androidx.compose.runtime.MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        // Because of trimming, a code made only of spaces counts as blank, and padded input such
        // as "  ab " is sent as "ab".
        val token = inviteToken.value.trim()
        if (token.isBlank()) {
            onboardingError.value = "Debes escribir un codigo de invitacion."
            return
        }
        scope.launch {
            validateInvite(
                token = token,
                onValidateInvite = onValidateInvite,
                isValidatingInvite = isValidatingInvite,
                onboardingError = onboardingError,
                inviteResponse = inviteResponse,
                inviteMessage = inviteMessage,
                selectedVoiceId = selectedVoiceId
            )
        }
    }
}
