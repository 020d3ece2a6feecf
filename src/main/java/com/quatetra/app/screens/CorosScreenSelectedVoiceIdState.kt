/*
 * Each call creates a new Compose state holder for the selected voice id, starting as null.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.mutableStateOf

internal object CorosScreenSelectedVoiceIdState : () -> androidx.compose.runtime.MutableState<Int?> {
    override fun invoke(): androidx.compose.runtime.MutableState<Int?> = mutableStateOf<Int?>(null)
}
