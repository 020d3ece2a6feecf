/*
 * Wraps a team reload as a () -> Unit callback, so UI code can trigger it without arguments. Each
 * invocation launches a coroutine in the given scope, and that coroutine calls loadTeamContext
 * with the captured flag, choir id, context and state holders. The holders are shared with the
 * caller, so anything loadTeamContext writes to members, invitations, voice options, error text,
 * permission flags or the loading flag reaches whatever UI reads them.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteVoiceOption
import com.quatetra.app.network.TeamInvitation
import com.quatetra.app.network.TeamMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * canShowTeamSection and activeChoirId are fixed when the action is built, so a different choir
 * needs a new instance.
 */
internal class CorosScreenLoadTeamAction(
    private val scope: CoroutineScope,
    private val canShowTeamSection: Boolean,
    private val activeChoirId: Int,
    private val context: android.content.Context,
    private val members: androidx.compose.runtime.MutableState<List<TeamMember>>,
    private val activeInvitations: androidx.compose.runtime.MutableState<List<TeamInvitation>>,
    private val voiceOptions: androidx.compose.runtime.MutableState<List<ChoirInviteVoiceOption>>,
    private val teamErrorMessage: androidx.compose.runtime.MutableState<String?>,
    private val resolvedCanManageTeam: androidx.compose.runtime.MutableState<Boolean>,
    private val resolvedCanInviteMembers: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoadingTeam: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the load finishes asynchronously inside the launched
        // coroutine.
        scope.launch {
            loadTeamContext(
                canShowTeamSection,
                activeChoirId,
                context,
                members,
                activeInvitations,
                voiceOptions,
                teamErrorMessage,
                resolvedCanManageTeam,
                resolvedCanInviteMembers,
                isLoadingTeam
            )
        }
    }
}
