package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteResponse

private class ResetInviteAction(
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
        // The reject dialog flag is passed as false on every reset.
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
        showInviteSection.value = false
        // Runs last, only after the invite state is reset and the section hidden.
        onRefresh()
    }
}
