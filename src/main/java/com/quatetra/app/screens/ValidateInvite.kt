/*
 * Runs one invite check. It sets the busy flag, clears the earlier error, awaits the supplied
 * validator and passes its reply to applyInviteResponse together with the three states it fills.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteResponse

internal suspend fun validateInvite(
    token: String,
    onValidateInvite: suspend (String) -> ChoirInviteResponse,
    isValidatingInvite: androidx.compose.runtime.MutableState<Boolean>,
    onboardingError: androidx.compose.runtime.MutableState<String?>,
    inviteResponse: androidx.compose.runtime.MutableState<ChoirInviteResponse?>,
    inviteMessage: androidx.compose.runtime.MutableState<String?>,
    selectedVoiceId: androidx.compose.runtime.MutableState<Int?>
) {
    try {
        isValidatingInvite.value = true
        onboardingError.value = null
        val resp = onValidateInvite(token)
        applyInviteResponse(
            inviteResponse = inviteResponse,
            inviteMessage = inviteMessage,
            selectedVoiceId = selectedVoiceId,
            resp = resp
        )
    } catch (e: Exception) {
        // A null or whitespace-only exception message falls back to the fixed text.
        onboardingError.value = e.message?.takeIf { it.isNotBlank() } ?: "No pudimos validar la invitacion."
    } finally {
        // The finally block clears the busy flag on success and on failure alike.
        isValidatingInvite.value = false
    }
}
