/*
 * Wraps preferences with a success flag and message or error; all nullable.
 */
package com.quatetra.app.network

data class UserPreferencesResponse(
    val success: Boolean? = null,
    val preferences: UserPreferences? = null,
    val message: String? = null,
    val error: String? = null
)
