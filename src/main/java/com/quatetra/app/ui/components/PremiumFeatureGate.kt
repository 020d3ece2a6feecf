/*
 * Shows a modal dialog for a locked feature, with the caller's message above a fixed premium
 * explanation. The confirm button is wired to onViewPlans and the dismiss paths are wired to
 * onDismiss. The composable keeps no state of its own, so the caller decides when to show or hide
 * it.
 */
package com.quatetra.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

@Composable
fun PremiumFeatureGateDialog(
    title: String,
    message: String,
    onViewPlans: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back calls onDismiss, the same callback as the dismiss button,
    // so the caller must hide the dialog in both cases.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { PremiumFeatureGateLockIcon() },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // This fixed resource text always follows the caller's message, spaced 10 dp
                // apart.
                Text(
                    stringResource(R.string.premium_gate_body),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onViewPlans) {
                PremiumFeatureGateViewPlansLabel()
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                PremiumFeatureGateNotNowLabel()
            }
        }
    )
}
