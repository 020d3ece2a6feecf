/*
 * Same shape as JoinChoirAction, but the token it passes to scheduleJoinChoir is the
 * inviteDialogToken given at construction. invoke forwards the stored scope, target and callbacks,
 * and wraps the dialog MutableState in a setter lambda so scheduleJoinChoir can show or hide the
 * dialog.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.push.PushNotificationTarget
import kotlinx.coroutines.CoroutineScope

private class JoinChoirDialogAction(
    private val inviteDialogToken: String,
    private val coroutineScope: CoroutineScope,
    private val target: PushNotificationTarget,
    private val onRefreshWorkspace: () -> Unit,
    private val onJoinChoirWithInviteToken: (String) -> Unit,
    private val showInvitationDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scheduleJoinChoir(
            scope = coroutineScope,
            target = target,
            onRefreshWorkspace = onRefreshWorkspace,
            onJoinChoirWithInviteToken = onJoinChoirWithInviteToken,
            inviteToken = inviteDialogToken,
            setShowInvitationDialog = { showInvitationDialog.value = it }
        )
    }
}
