/*
 * Each call creates a new Compose state holder for the team invite dialog's visibility, starting
 * as false.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.mutableStateOf

internal object CorosScreenShowTeamInviteDialogState : () -> androidx.compose.runtime.MutableState<Boolean> {
    override fun invoke(): androidx.compose.runtime.MutableState<Boolean> = mutableStateOf(false)
}
