/*
 * Renders the save button's row content from the shared saving flag. While saving, it shows a
 * small spinner beside a progress label; otherwise it shows a plain label.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonLabel(
    isSaving: MutableState<Boolean>,
) {
    // Reading the state inside composition makes the label recompose whenever the flag flips.
    if (isSaving.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(18.dp),
            strokeWidth = 2.dp,
        )
        Text("Guardando...")
    } else {
        Text("Guardar cambios")
    }
}
