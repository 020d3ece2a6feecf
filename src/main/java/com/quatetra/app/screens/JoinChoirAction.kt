/*
 * Packs everything scheduleJoinChoir needs into one object usable as a plain () -> Unit handler.
 * invoke forwards the stored scope, target, refresh and join callbacks and inviteToken, and turns
 * the dialog MutableState into a setter lambda, so scheduleJoinChoir can change dialog visibility
 * without holding Compose state.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.push.PushNotificationTarget
import kotlinx.coroutines.CoroutineScope

private class JoinChoirAction(
    private val inviteToken: String,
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
            inviteToken = inviteToken,
            setShowInvitationDialog = { showInvitationDialog.value = it }
        )
    }
}
