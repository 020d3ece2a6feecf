/*
 * Holds the event type for the create form, defaulting to "ensayo".
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun agendaCreateTypeState(): MutableState<String> =
    mutableStateOf("ensayo")
