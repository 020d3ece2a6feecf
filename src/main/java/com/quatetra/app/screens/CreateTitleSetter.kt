/*
 * Adapts a string callback so each call stores its argument as the title.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CreateTitleSetter(private val createTitle: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        createTitle.value = value
    }
}
