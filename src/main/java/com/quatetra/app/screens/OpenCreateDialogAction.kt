/*
 * Raises the shared create-dialog flag; this action only ever sets it true.
 */
package com.quatetra.app.screens

internal class OpenCreateDialogAction(
    private val showCreateDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateDialog.value = true
    }
}
