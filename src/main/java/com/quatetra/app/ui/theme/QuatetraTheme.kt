/*
 * Defines the app's light and dark Material 3 colour schemes from brand and neutral colour
 * constants. QuatetraTheme picks one from a ThemeMode and applies it with QuatetraTypography and
 * QuatetraShapes. Components read everything through MaterialTheme.colorScheme, so a role
 * reassigned here changes every card, badge and bar that uses it. successColor gives composables a
 * read-only accessor for a fixed status colour.
 */
package com.quatetra.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * In light mode primary is BrandPrimary with white on it. surfaceContainerLow equals surface
 * (LightSurface), so the empty and loading cards share the plain surface colour. Containers step
 * from LightSurface to LightSurfaceAccent to LightSurfaceVariant at the highest.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = BrandPrimaryLight,
    onPrimaryContainer = BrandPrimaryDark,
    inversePrimary = BrandPrimaryLight,
    secondary = BrandPlum,
    onSecondary = Color.White,
    secondaryContainer = LightSurfaceAccent,
    onSecondaryContainer = BrandPlumDeep,
    tertiary = BrandTeal,
    onTertiary = Color.White,
    tertiaryContainer = BrandTealLight,
    onTertiaryContainer = LightTextPrimary,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightTextSecondary,
    surfaceTint = BrandPrimary,
    inverseSurface = LightInverseSurface,
    inverseOnSurface = LightInverseOnSurface,
    error = ErrorColor,
    onError = Color.White,
    outline = LightOutline,
    outlineVariant = LightOutlineVariant,
    surfaceBright = LightSurface,
    surfaceDim = LightSurfaceVariant,
    surfaceContainerLowest = LightSurface,
    surfaceContainerLow = LightSurface,
    surfaceContainer = LightSurfaceAccent,
    surfaceContainerHigh = LightSurfaceAccent,
    surfaceContainerHighest = LightSurfaceVariant,
)

/**
 * The dark palette swaps brand shades. Primary becomes the lighter BrandPrimaryLight with
 * BrandPrimaryDark on it, and BrandPrimary moves to primaryContainer. Containers run from
 * DarkBackground at the lowest through DarkSurface, DarkGraphite and DarkSurfaceVariant to
 * DarkSurfaceAccent at the highest. error and onError match the light scheme.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = BrandPrimaryLight,
    onPrimary = BrandPrimaryDark,
    primaryContainer = BrandPrimary,
    onPrimaryContainer = DarkTextPrimary,
    inversePrimary = BrandPrimary,
    secondary = BrandAccent,
    onSecondary = BrandPlumDeep,
    secondaryContainer = BrandPlum,
    onSecondaryContainer = DarkTextPrimary,
    tertiary = BrandTealLight,
    onTertiary = DarkBackground,
    tertiaryContainer = BrandTeal,
    onTertiaryContainer = DarkTextPrimary,
    background = DarkBackground,
    onBackground = DarkTextPrimary,
    surface = DarkSurface,
    onSurface = DarkTextPrimary,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkTextSecondary,
    surfaceTint = BrandPrimaryLight,
    inverseSurface = DarkInverseSurface,
    inverseOnSurface = DarkInverseOnSurface,
    error = ErrorColor,
    onError = Color.White,
    outline = DarkOutline,
    outlineVariant = DarkOutlineVariant,
    surfaceBright = DarkSurfaceAccent,
    surfaceDim = DarkBackground,
    surfaceContainerLowest = DarkBackground,
    surfaceContainerLow = DarkSurface,
    surfaceContainer = DarkGraphite,
    surfaceContainerHigh = DarkSurfaceVariant,
    surfaceContainerHighest = DarkSurfaceAccent,
)

/**
 * themeMode is read on each composition, so a change of the backing state recomposes the theme.
 * SYSTEM follows the device's dark setting.
 */
@Composable
fun QuatetraTheme(
    themeMode: () -> ThemeMode,
    content: @Composable () -> Unit,
) {
    // The when covers all three modes. For SYSTEM, isSystemInDarkTheme reads the configuration, so
    // flipping the device setting recomposes with the other scheme.
    val darkTheme = when (themeMode()) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Both schemes are built once at file level, so a mode change only swaps which object is
    // passed in.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = QuatetraTypography,
        shapes = QuatetraShapes,
        content = content,
    )
}

/**
 * Status colours have no light or dark variant, so this is the same in both palettes.
 */
val successColor: Color
    /**
     * ReadOnlyComposable marks the getter as only reading during composition, so no restart group
     * is generated. It simply returns the SuccessColor constant.
     */
    @Composable
    @ReadOnlyComposable
    get() = SuccessColor
