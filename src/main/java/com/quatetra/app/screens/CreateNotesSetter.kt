/*
 * Adapts a string callback so each call stores its argument as the notes.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CreateNotesSetter(private val createNotes: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        createNotes.value = value
    }
}
