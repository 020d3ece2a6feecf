/*
 * Shows the invite dialog's dismiss label: "Cerrar" when terminalState is true, otherwise
 * "Cancelar".
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChoirInviteDialogButtonLabel(terminalState: Boolean) {
    Text(if (terminalState) "Cerrar" else "Cancelar")
}
