/*
 * Holds the app's fixed colour constants: brand tones, status colours, and light and dark palettes
 * whose names pair up by role.
 */
package com.quatetra.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal is 0xAARRGGBB, and every value here starts with FF, so all of them are fully
 * opaque; BrandPrimaryLight, BrandPrimary and BrandTeal feed the PrimaryButton gradient.
 */
val BrandPrimary = Color(0xFF5E2F70)
val BrandPrimaryLight = Color(0xFFC8A5D8)
val BrandPrimaryDark = Color(0xFF381943)
val BrandPlum = Color(0xFF744076)
val BrandPlumDeep = Color(0xFF26142E)
val BrandTeal = Color(0xFF167F79)
val BrandTealLight = Color(0xFF7ED0C8)
val BrandAccent = Color(0xFFD7B46A)

val SuccessColor = Color(0xFF3F9E70)
val WarningColor = Color(0xFFD2A052)
val ErrorColor = Color(0xFFD85F6E)

val LightBackground = Color(0xFFEEF0F4)
val LightSurface = Color(0xFFFBFCFE)
val LightSurfaceVariant = Color(0xFFDDE1E8)
val LightSurfaceAccent = Color(0xFFE4E7EE)
val LightTextPrimary = Color(0xFF171821)
val LightTextSecondary = Color(0xFF555B67)
val LightOutline = Color(0xFFB6BBC6)
val LightOutlineVariant = Color(0xFFCBD1DB)
val LightInverseSurface = Color(0xFF17121A)
val LightInverseOnSurface = Color(0xFFF7F7FA)

/**
 * The Dark names mirror the Light set one for one, except DarkGraphite, which has no light
 * counterpart.
 */
val DarkBackground = Color(0xFF070910)
val DarkSurface = Color(0xFF111520)
val DarkSurfaceVariant = Color(0xFF1A2030)
val DarkSurfaceAccent = Color(0xFF242238)
val DarkGraphite = Color(0xFF141A25)
val DarkTextPrimary = Color(0xFFF7F9FF)
val DarkTextSecondary = Color(0xFFC0C8D8)
val DarkOutline = Color(0xFF3D4658)
val DarkOutlineVariant = Color(0xFF2B3344)
val DarkInverseSurface = Color(0xFFF2ECF7)
val DarkInverseOnSurface = Color(0xFF15111B)
