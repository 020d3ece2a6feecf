/*
 * Each call creates a new Compose state holder for the team invite email, starting as an empty
 * string.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.mutableStateOf

internal object CorosScreenTeamInviteEmailState : () -> androidx.compose.runtime.MutableState<String> {
    override fun invoke(): androidx.compose.runtime.MutableState<String> = mutableStateOf("")
}
