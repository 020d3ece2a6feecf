/*
 * Holds one user's id, name, email and role, each of which may be null.
 */
package com.quatetra.app.models

data class User(
    val id: Int?,
    val name: String?,
    val email: String?,
    val role: String?,
)
