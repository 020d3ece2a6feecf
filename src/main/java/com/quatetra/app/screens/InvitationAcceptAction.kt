/*
 * Binds one invitation to an accept callback, so callers supply only the optional part id.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.InvitationDto

internal class InvitationAcceptAction(
    private val onAccept: (InvitationDto, Int?) -> Unit,
    private val invitation: InvitationDto
) : (Int?) -> Unit {
    override fun invoke(partId: Int?) {
        onAccept(invitation, partId)
    }
}
