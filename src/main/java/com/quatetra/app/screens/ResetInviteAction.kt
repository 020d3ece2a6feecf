/*
 * Cancels the join flow. The action wipes the invite state through resetInviteState, hides the
 * invite section and then calls the onRefresh callback it was given. resetInviteState writes seven
 * states, and onboardingError is not among them, so an error message survives a reset.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteResponse

internal class ResetInviteAction(
    private val onRefresh: () -> Unit,
    private val inviteToken: androidx.compose.runtime.MutableState<String>,
    private val inviteResponse: androidx.compose.runtime.MutableState<ChoirInviteResponse?>,
    private val inviteMessage: androidx.compose.runtime.MutableState<String?>,
    private val selectedVoiceId: androidx.compose.runtime.MutableState<Int?>,
    private val isValidatingInvite: androidx.compose.runtime.MutableState<Boolean>,
    private val isAcceptingInvite: androidx.compose.runtime.MutableState<Boolean>,
    private val isRejectingInvite: androidx.compose.runtime.MutableState<Boolean>,
    private val showInviteSection: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resetInviteState(
            inviteToken = inviteToken,
            inviteResponse = inviteResponse,
            inviteMessage = inviteMessage,
            selectedVoiceId = selectedVoiceId,
            isValidatingInvite = isValidatingInvite,
            isAcceptingInvite = isAcceptingInvite,
            isRejectingInvite = isRejectingInvite,
            openRejectDialog = false
        )
        // Hiding the section happens here and not in resetInviteState, so calling resetInviteState
        // on its own leaves the section's visibility as it was.
        showInviteSection.value = false
        // onRefresh runs last, after every invite state has been cleared and the section hidden.
        onRefresh()
    }
}

/**
 * Clears the join dialog: the code, the invitation shown, its message, the chosen voice and the
 * busy flags. openRejectDialog is the state the reject confirmation is left in; the Coros screen
 * has none, so every reset passes false.
 */
internal fun resetInviteState(
    inviteToken: androidx.compose.runtime.MutableState<String>,
    inviteResponse: androidx.compose.runtime.MutableState<ChoirInviteResponse?>,
    inviteMessage: androidx.compose.runtime.MutableState<String?>,
    selectedVoiceId: androidx.compose.runtime.MutableState<Int?>,
    isValidatingInvite: androidx.compose.runtime.MutableState<Boolean>,
    isAcceptingInvite: androidx.compose.runtime.MutableState<Boolean>,
    isRejectingInvite: androidx.compose.runtime.MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") openRejectDialog: Boolean,
) {
    // The code goes back to an empty string rather than null because the token state is
    // non-nullable.
    inviteToken.value = ""
    inviteResponse.value = null
    inviteMessage.value = null
    selectedVoiceId.value = null
    // The busy flags are set false directly, whether or not a request is still in flight.
    isValidatingInvite.value = false
    isAcceptingInvite.value = false
    isRejectingInvite.value = false
}
