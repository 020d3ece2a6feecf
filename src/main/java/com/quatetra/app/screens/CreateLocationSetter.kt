/*
 * Adapts a string callback so each call stores its argument as the location.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CreateLocationSetter(private val createLocation: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        createLocation.value = value
    }
}
