/*
 * Holds the location text for the agenda create form, initially empty.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun agendaCreateLocationState(): MutableState<String> =
    mutableStateOf("")
