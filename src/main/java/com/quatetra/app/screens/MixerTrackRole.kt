/*
 * Gives each mixer track role a glyph string and an accent color.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.Color

internal enum class MixerTrackRole(
    val glyph: String,
    val accent: Color,
) {
    SOPRANO(glyph = "\uD834\uDD1E", accent = Color(0xFFD96B86)),
    /**
     * Shares SOPRANO's glyph, so only the accent color tells these two apart.
     */
    ALTO(glyph = "\uD834\uDD1E", accent = Color(0xFF9A69F0)),
    TENOR(glyph = "\uD834\uDD1E\u2088", accent = Color(0xFF63A9FF)),
    BASS(glyph = "\uD834\uDD22", accent = Color(0xFF58C1AA)),
    PIANO(glyph = "", accent = Color(0xFFF0A33D)),
    DEFAULT(glyph = "\u266A", accent = Color(0xFF8B5CF6)),
}
