/*
 * Writes its whole result into the caller's MutableStates and returns nothing, so the caller's UI
 * redraws from those states. A cached entry for the choir is shown before any request, and a
 * failed request keeps whatever was last shown. Only a successful response replaces the cache
 * entry.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.ChoirInviteVoiceOption
import com.quatetra.app.network.TeamInvitation
import com.quatetra.app.network.TeamMember
import com.quatetra.app.state.extractBackendMessageFromException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * Loads the team of the active choir (getTeamContext: members, invitations sent, voices and what
 * the user may do) into the passed states. A fresh cached entry (TeamContextMemoryCache, two
 * minutes) answers without a request unless force is set; an older one is shown while the request
 * runs. Without a team section or an active choir, the states are emptied.
 */
internal suspend fun loadTeamContext(
    canShowTeamSection: Boolean,
    activeChoirId: Int,
    context: Context,
    members: MutableState<List<TeamMember>>,
    activeInvitations: MutableState<List<TeamInvitation>>,
    voiceOptions: MutableState<List<ChoirInviteVoiceOption>>,
    teamErrorMessage: MutableState<String?>,
    resolvedCanManageTeam: MutableState<Boolean>,
    resolvedCanInviteMembers: MutableState<Boolean>,
    isLoadingTeam: MutableState<Boolean>,
    force: Boolean = false,
) {
    // show sets only the lists and permission flags; the error and loading states are handled by
    // the caller of show.
    fun show(entry: TeamContextCacheEntry) {
        members.value = entry.members
        activeInvitations.value = entry.invitations
        voiceOptions.value = entry.voiceOptions
        resolvedCanManageTeam.value = entry.canManageTeam
        resolvedCanInviteMembers.value = entry.canInviteMembers
    }

    // This early exit leaves the two permission flags unchanged and resets only the lists, the
    // error and the loading flag.
    if (!canShowTeamSection || activeChoirId <= 0) {
        members.value = emptyList()
        activeInvitations.value = emptyList()
        voiceOptions.value = emptyList()
        teamErrorMessage.value = null
        isLoadingTeam.value = false
        return
    }
    val cached = TeamContextMemoryCache.get(activeChoirId)
    if (cached != null) show(cached)
    // With force false a fresh entry ends the call here; with force true the request runs even
    // though the fresh entry is already on screen.
    if (!force && cached?.isFresh() == true) return

    try {
        // The spinner shows only when there is nothing cached to show meanwhile.
        isLoadingTeam.value = cached == null
        teamErrorMessage.value = null
        val response = ApiClient.apiService.getTeamContext()
        // Only an explicit false counts as failure, and a null success is treated as success. On
        // failure the cache and the shown lists stay as they were.
        if (response.success == false) {
            teamErrorMessage.value = response.message?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.team_load_error)
            return
        }
        val entry = TeamContextCacheEntry(
            members = response.members.orEmpty(),
            invitations = response.invitations.orEmpty(),
            voiceOptions = response.voice_options.orEmpty(),
            // A flag the server leaves out keeps what the workspace said.
            canManageTeam = response.can_manage_team ?: resolvedCanManageTeam.value,
            canInviteMembers = response.can_invite_members ?: resolvedCanInviteMembers.value,
        )
        TeamContextMemoryCache.put(activeChoirId, entry)
        show(entry)
    } catch (error: CancellationException) {
        throw error
    } catch (error: HttpException) {
        teamErrorMessage.value = extractBackendMessageFromException(error)
            ?: context.getString(R.string.team_load_error)
    } catch (error: Exception) {
        teamErrorMessage.value = context.getString(R.string.team_load_error)
    } finally {
        // Runs on every exit from the try, including the early return after a failed response, so
        // the spinner does not stay on.
        isLoadingTeam.value = false
    }
}
