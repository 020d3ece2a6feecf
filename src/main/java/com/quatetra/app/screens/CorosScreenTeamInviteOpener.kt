/*
 * Opens the team invite dialog. It first clears any earlier invite message, so the dialog never
 * shows text left over from a previous attempt.
 */
package com.quatetra.app.screens

internal class CorosScreenTeamInviteOpener(
    private val teamInviteMessage: androidx.compose.runtime.MutableState<String?>,
    private val showTeamInviteDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        teamInviteMessage.value = null
        showTeamInviteDialog.value = true
    }
}
