package com.quatetra.app.screens

import com.quatetra.app.network.LibraryShareUser

/**
 * Passes the user's id to the toggle callback.
 */
internal class LibraryShareToggleAction(
    private val onToggleUser: (Int) -> Unit,
    private val user: LibraryShareUser,
) : () -> Unit {
    override fun invoke() {
        onToggleUser(user.id)
    }
}
