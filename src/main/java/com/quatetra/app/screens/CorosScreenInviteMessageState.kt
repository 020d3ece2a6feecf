/*
 * Each call creates a new Compose state holder for the invite message, starting as null.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.mutableStateOf

internal object CorosScreenInviteMessageState : () -> androidx.compose.runtime.MutableState<String?> {
    override fun invoke(): androidx.compose.runtime.MutableState<String?> = mutableStateOf<String?>(null)
}
