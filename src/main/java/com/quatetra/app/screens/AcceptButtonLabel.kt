/*
 * Renders an accept button's label that shows progress while an invite is being accepted.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.AcceptButtonLabel(isAcceptingInvite: MutableState<Boolean>) {
    // Reading the value here makes the label recompose whenever the caller toggles the flag.
    Text(
        if (isAcceptingInvite.value) {
            "Aceptando..."
        } else {
            "Aceptar"
        }
    )
}
