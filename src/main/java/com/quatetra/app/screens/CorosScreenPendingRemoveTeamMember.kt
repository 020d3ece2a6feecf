/*
 * A callback that marks a team member as pending removal by storing it in a shared nullable state
 * holder.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.TeamMember

internal class CorosScreenPendingRemoveTeamMember(
    private val pendingRemoveTeamMember: androidx.compose.runtime.MutableState<TeamMember?>
) : (TeamMember) -> Unit {
    override fun invoke(member: TeamMember) {
        pendingRemoveTeamMember.value = member
    }
}
