/*
 * Carries preference changes; unlike UserPreferences, it has no explicit-theme flag.
 */
package com.quatetra.app.network

data class UserPreferencesUpdateRequest(
    val biblioteca_view: String? = null,
    val agenda_view: String? = null,
    val theme_preference: String? = null
)
