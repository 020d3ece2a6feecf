/*
 * Same shape as RejectInvitationAction, but the token handed to scheduleRejectInvitation is the
 * inviteDialogToken given at construction. invoke forwards the scope, target, refresh and back
 * callbacks and the failure message, and wraps the MutableState fields as setters for the busy
 * flag, error text and dialog visibility.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.push.PushNotificationTarget
import kotlinx.coroutines.CoroutineScope

private class RejectInvitationDialogAction(
    private val inviteDialogToken: String,
    private val coroutineScope: CoroutineScope,
    private val isRejectingInvitation: MutableState<Boolean>,
    private val rejectInvitationError: MutableState<String>,
    private val target: PushNotificationTarget,
    private val onRefreshWorkspace: () -> Unit,
    private val onBack: () -> Unit,
    private val rejectInvitationFailedMessage: String,
    private val showInvitationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The error setter maps null to an empty string because rejectInvitationError holds a
        // non-null String, so clearing the error leaves "".
        scheduleRejectInvitation(
            scope = coroutineScope,
            setRejecting = { isRejectingInvitation.value = it },
            setRejectError = { rejectInvitationError.value = it.orEmpty() },
            target = target,
            onRefreshWorkspace = onRefreshWorkspace,
            onBack = onBack,
            invitationToken = inviteDialogToken,
            rejectInvitationFailedMessage = rejectInvitationFailedMessage,
            setShowInvitationDialog = { showInvitationDialog.value = it }
        )
    }
}
