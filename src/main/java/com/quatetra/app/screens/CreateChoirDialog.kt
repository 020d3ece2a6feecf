/*
 * Shows a modal dialog where the user types a choir name, prefilled from suggestedName, and hands
 * it to onCreateChoir on confirm. The caller owns loading and error state: while isLoading is
 * true, the field, both buttons and outside dismissal are disabled, and a non-blank errorMessage
 * appears under the field.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CreateChoirDialog(
    suggestedName: String,
    isLoading: Boolean,
    errorMessage: String?,
    onCreateChoir: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on suggestedName, so a new suggestion replaces whatever was typed, while edits
    // otherwise survive configuration changes.
    var choirName by rememberSaveable(suggestedName) { mutableStateOf(suggestedName) }

    // Back press and outside taps are ignored while loading, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = { Text("Crear coro") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Escribe el nombre y crea tu coro en un paso.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // onCreateChoir receives this text untrimmed; trimming only gates the confirm
                // button, so "   " keeps it disabled while " Alto " enables it and is sent as
                // typed.
                OutlinedTextField(
                    value = choirName,
                    onValueChange = { choirName = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    label = { Text("Nombre del coro") },
                    singleLine = true,
                    enabled = !isLoading
                )
                // Null, empty or whitespace-only messages show no error line.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onCreateChoir(choirName) },
                enabled = !isLoading && choirName.trim().isNotEmpty()
            ) {
                // The button is also disabled while loading, so the spinner state cannot fire
                // onCreateChoir twice.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp),
                        strokeWidth = 2.dp
                    )
                    Text("Creando...")
                } else {
                    Text("Crear coro")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) { Text("Cancelar") }
        }
    )
}
