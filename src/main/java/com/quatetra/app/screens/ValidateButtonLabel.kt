/*
 * Draws the validate button's text inside a Row, switching to a progress wording while the
 * validation flag is true.
 */
package com.quatetra.app.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun androidx.compose.foundation.layout.RowScope.ValidateButtonLabel(
    isValidatingInvite: androidx.compose.runtime.MutableState<Boolean>
) {
    Text(if (isValidatingInvite.value) "Validando..." else "Validar")
}
