/*
 * A callback that marks a team member as selected by storing it in a shared nullable state holder.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.TeamMember

internal class CorosScreenSelectTeamMember(
    private val selectedTeamMember: androidx.compose.runtime.MutableState<TeamMember?>
) : (TeamMember) -> Unit {
    override fun invoke(member: TeamMember) {
        selectedTeamMember.value = member
    }
}
