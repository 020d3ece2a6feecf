/*
 * Callback that switches the theme mode to system through the supplied handler.
 */
package com.quatetra.app.screens

import com.quatetra.app.ui.theme.ThemeMode

internal class SelectSystemThemeAction(
    private val onThemeModeChange: (ThemeMode) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onThemeModeChange(ThemeMode.SYSTEM)
    }
}
