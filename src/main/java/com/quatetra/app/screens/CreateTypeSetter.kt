/*
 * Adapts a string callback so each call stores its argument as the type.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CreateTypeSetter(private val createType: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        createType.value = value
    }
}
