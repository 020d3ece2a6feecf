/*
 * Holds a reply listing users a library can be shared with; each field is nullable and defaults to
 * null.
 */
package com.quatetra.app.network

data class LibraryShareUsersResponse(
    val success: Boolean? = null,
    val users: List<LibraryShareUser>? = null,
    val message: String? = null,
)
