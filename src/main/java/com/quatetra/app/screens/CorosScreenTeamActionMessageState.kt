/*
 * Each call creates a new Compose state holder for the team action message, starting as null.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.mutableStateOf

internal object CorosScreenTeamActionMessageState : () -> androidx.compose.runtime.MutableState<String?> {
    override fun invoke(): androidx.compose.runtime.MutableState<String?> = mutableStateOf<String?>(null)
}
