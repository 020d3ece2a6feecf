package com.quatetra.app.ui.theme

import androidx.compose.material3.Typography

/**
 * The Material 3 default type scale with the system font.
 */
val QuatetraTypography = Typography()
