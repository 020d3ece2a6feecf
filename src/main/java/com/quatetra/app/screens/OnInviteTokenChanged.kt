/*
 * Handles edits to the invite code by storing the new text and clearing the earlier result,
 * message, chosen voice and error, so nothing from a previous code outlives the edit.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteResponse

internal class OnInviteTokenChanged(
    private val inviteToken: androidx.compose.runtime.MutableState<String>,
    private val inviteResponse: androidx.compose.runtime.MutableState<ChoirInviteResponse?>,
    private val inviteMessage: androidx.compose.runtime.MutableState<String?>,
    private val selectedVoiceId: androidx.compose.runtime.MutableState<Int?>,
    private val onboardingError: androidx.compose.runtime.MutableState<String?>
) : (String) -> Unit {
    override fun invoke(token: String) {
        // The token is stored untrimmed; trimming happens only when validation starts.
        inviteToken.value = token
        inviteResponse.value = null
        inviteMessage.value = null
        selectedVoiceId.value = null
        onboardingError.value = null
    }
}
