/*
 * Stores each edit of the name field and clears the previous save status and error, so old
 * messages disappear while typing.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class EditedNameChangedAction(
    private val editedName: MutableState<String>,
    private val saveStatus: MutableState<String?>,
    private val saveError: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        editedName.value = it
        saveStatus.value = null
        saveError.value = null
    }
}
