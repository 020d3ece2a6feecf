package com.quatetra.app.screens

import androidx.compose.runtime.mutableStateOf

internal object CorosScreenTeamInviteDeliveryState : () -> androidx.compose.runtime.MutableState<String> {
    /**
     * The initial delivery value is "quatetra", and each call builds a new holder.
     */
    override fun invoke(): androidx.compose.runtime.MutableState<String> = mutableStateOf("quatetra")
}
