/*
 * Draws the icon for an attendance feedback. Its accent colour is the tint, its title is the
 * accessibility text, and it is inset by 12 dp.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AsistenciaScreenFeedbackIcon(feedback: AttendanceFeedback) {
    Icon(
        imageVector = feedback.icon,
        contentDescription = feedback.title,
        modifier = Modifier.padding(12.dp),
        tint = feedback.accent
    )
}
