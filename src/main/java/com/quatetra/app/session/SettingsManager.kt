/*
 * Stores the chosen theme mode as its preference string in a private settings file. Reading maps
 * the string back through themeModeFromPreference, using the SYSTEM mode's value when nothing is
 * stored.
 */
package com.quatetra.app.session

import android.content.Context
import com.quatetra.app.ui.theme.ThemeMode
import com.quatetra.app.ui.theme.preferenceValue
import com.quatetra.app.ui.theme.themeModeFromPreference

class SettingsManager(context: Context) {
    private val prefs = context.getSharedPreferences("quatetra_settings", Context.MODE_PRIVATE)

    fun saveThemeMode(themeMode: ThemeMode) {
        prefs.edit().putString("theme_mode", themeMode.preferenceValue()).apply()
    }

    fun getThemeMode(): ThemeMode {
        return themeModeFromPreference(
            prefs.getString("theme_mode", ThemeMode.SYSTEM.preferenceValue())
        )
    }
}
