/*
 * Shows a stateless full-screen message with an icon and a retry button, and what retry does is
 * left entirely to onRetry.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

/**
 * The Error gate: the workspace could not be loaded. Shows why (a blank message falls back to the
 * generic refresh error) and a retry that loads it again.
 */
@Composable
fun WorkspaceLoadErrorScreen(
    message: String,
    onRetry: () -> Unit,
) {
    // spacedBy with CenterVertically keeps 16 dp between the three items and centres the whole
    // group vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative with no content description, because the message text carries the
        // meaning.
        Icon(
            imageVector = Icons.Filled.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // ifBlank also treats a message of only whitespace as missing.
        Text(
            text = message.ifBlank { stringResource(R.string.app_state_workspace_refresh_error) },
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )
        // Retry stays enabled, so every tap calls onRetry again.
        Button(onClick = onRetry) {
            Text(text = stringResource(R.string.common_retry))
        }
    }
}
