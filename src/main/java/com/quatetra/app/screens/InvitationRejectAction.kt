/*
 * Binds one invitation to a reject callback, exposed as a no-argument function that forwards it.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.InvitationDto

internal class InvitationRejectAction(
    private val onReject: (InvitationDto) -> Unit,
    private val invitation: InvitationDto
) : () -> Unit {
    override fun invoke() {
        onReject(invitation)
    }
}
