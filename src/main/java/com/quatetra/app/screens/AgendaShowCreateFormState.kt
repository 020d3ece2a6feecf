/*
 * Holds whether the create form is shown, starting out hidden.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun agendaShowCreateFormState(): MutableState<Boolean> =
    mutableStateOf(false)
