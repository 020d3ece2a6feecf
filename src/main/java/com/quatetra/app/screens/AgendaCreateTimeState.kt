/*
 * Holds the start-time text for the create form, defaulting to "19:30".
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun agendaCreateTimeState(): MutableState<String> =
    mutableStateOf("19:30")
