package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the outlined action button.
internal fun metricsMessageStateOutlinedLabel(
    actionLabel: String,
): @Composable RowScope.() -> Unit = {
    Text(actionLabel)
}
