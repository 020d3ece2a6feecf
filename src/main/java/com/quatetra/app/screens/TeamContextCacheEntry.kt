/*
 * Bundles one choir's team members, invitations, voice options and permission flags with the time
 * the entry was saved. This lets callers decide whether the cached data is still usable.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ChoirInviteVoiceOption
import com.quatetra.app.network.TeamInvitation
import com.quatetra.app.network.TeamMember

internal data class TeamContextCacheEntry(
    val members: List<TeamMember>,
    val invitations: List<TeamInvitation>,
    val voiceOptions: List<ChoirInviteVoiceOption>,
    val canManageTeam: Boolean,
    val canInviteMembers: Boolean,
    val savedAt: Long = System.currentTimeMillis()
) {
    // An entry stays fresh for two minutes after it was saved.
    fun isFresh(now: Long = System.currentTimeMillis()): Boolean {
        // The check is inclusive. If savedAt is 0, the entry is fresh at 120000 and stale at
        // 120001, and a now earlier than savedAt also counts as fresh.
        return now - savedAt <= 2 * 60_000L
    }
}
