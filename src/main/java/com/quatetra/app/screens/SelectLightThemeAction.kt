/*
 * Callback that switches the theme mode to light through the supplied handler.
 */
package com.quatetra.app.screens

import com.quatetra.app.ui.theme.ThemeMode

internal class SelectLightThemeAction(
    private val onThemeModeChange: (ThemeMode) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onThemeModeChange(ThemeMode.LIGHT)
    }
}
