/*
 * Flips invite-section visibility on each call, so two calls restore it.
 */
package com.quatetra.app.screens

internal class ToggleInviteSectionAction(
    private val showInviteSection: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInviteSection.value = !showInviteSection.value
    }
}
