package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label content for the filled action button.
internal fun metricsMessageStatePrimaryLabel(
    actionLabel: String,
): @Composable RowScope.() -> Unit = {
    Text(actionLabel)
}
