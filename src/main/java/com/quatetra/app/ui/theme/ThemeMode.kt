/*
 * Maps the theme setting between its stored string form, this enum and AppCompat's night-mode
 * constants. preferenceValue and themeModeFromPreference round-trip each mode, and any other
 * string reads back as SYSTEM.
 */
package com.quatetra.app.ui.theme

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * SYSTEM follows the device setting; LIGHT and DARK force one palette.
 */
enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}

/**
 * The value stored in settings and sent to the server as the theme preference.
 */
fun ThemeMode.preferenceValue(): String = when (this) {
    ThemeMode.SYSTEM -> "system"
    ThemeMode.LIGHT -> "light"
    ThemeMode.DARK -> "dark"
}

/**
 * Each mode maps one-to-one onto an AppCompatDelegate night mode, for example DARK to
 * MODE_NIGHT_YES.
 */
fun ThemeMode.toNightMode(): Int = when (this) {
    ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
    ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
}

/**
 * Reads a stored or server preference, ignoring case and surrounding spaces. Null, blank or
 * unknown values give SYSTEM.
 */
fun themeModeFromPreference(value: String?): ThemeMode =
    when (value?.trim()?.lowercase(Locale.ROOT)) {
        "light" -> ThemeMode.LIGHT
        "dark" -> ThemeMode.DARK
        else -> ThemeMode.SYSTEM
    }
