/*
 * Shows the reject button label, switching to the in-progress text while the shared rejecting flag
 * is true.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RejectButtonLabel(
    isRejectingInvite: MutableState<Boolean>
) {
    Text(if (isRejectingInvite.value) "Rechazando..." else "Rechazar")
}
