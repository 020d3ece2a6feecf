/*
 * Describes one attendance outcome for display. Its default id is the creation time in
 * milliseconds, and silent defaults to false.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AttendanceFeedback(
    val kind: AttendanceFeedbackKind,
    val title: String,
    val message: String,
    val accent: Color,
    val icon: ImageVector,
    val feedbackId: Long = System.currentTimeMillis(),
    val silent: Boolean = false,
)
