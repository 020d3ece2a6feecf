package com.quatetra.app.screens

import com.quatetra.app.network.LibraryShareUser

/**
 * Passes the user's id, which may be null, to the toggle callback.
 */
private class LibraryShareToggleAction(
    private val onToggleUser: (Int?) -> Unit,
    private val user: LibraryShareUser,
) : () -> Unit {
    override fun invoke() {
        onToggleUser(user.id)
    }
}
