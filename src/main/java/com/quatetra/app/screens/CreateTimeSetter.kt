/*
 * Adapts a string callback so each call stores its argument as the start time.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class CreateTimeSetter(private val createTime: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        createTime.value = value
    }
}
