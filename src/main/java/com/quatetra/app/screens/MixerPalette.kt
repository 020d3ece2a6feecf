/*
 * Groups the colors and background brush of a mixer theme, with isDark flagging its mode; as a
 * data class, copy() derives variants by changing single fields.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class MixerPalette(
    val isDark: Boolean,
    val accent: Color,
    val screenBackground: Brush,
    val panel: Color,
    val iconPanel: Color,
    val border: Color,
    val separator: Color,
    val onBackground: Color,
    val onPanel: Color,
    val mutedText: Color,
    val subtitle: Color,
    val sliderInactive: Color,
    val chromeButton: Color,
    val chromeBorder: Color,
    val heroButton: Color,
    val heroButtonBorder: Color,
    val error: Color,
)
