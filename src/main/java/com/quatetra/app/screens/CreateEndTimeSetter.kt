/*
 * Adapts a string callback so each call stores its argument as the end time.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CreateEndTimeSetter(private val createEndTime: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        createEndTime.value = value
    }
}
