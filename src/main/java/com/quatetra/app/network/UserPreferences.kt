/*
 * Holds a user's view and theme choices as nullable fields, and turns the stored theme string into
 * a ThemeMode through themeModeFromPreference.
 */
package com.quatetra.app.network

import com.quatetra.app.ui.theme.ThemeMode
import com.quatetra.app.ui.theme.themeModeFromPreference

data class UserPreferences(
    val biblioteca_view: String? = null,
    val agenda_view: String? = null,
    val theme_preference: String? = null,
    val theme_preference_explicit: Boolean? = null
) {
    fun themeMode(): ThemeMode = themeModeFromPreference(theme_preference)

    /**
     * A null flag counts as not explicit.
     */
    fun hasExplicitThemePreference(): Boolean = theme_preference_explicit == true
}
