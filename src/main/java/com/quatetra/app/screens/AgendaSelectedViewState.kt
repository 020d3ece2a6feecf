/*
 * Holds the chosen agenda view, starting at AgendaView.SEMANA.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun agendaSelectedViewState(): MutableState<AgendaView> =
    mutableStateOf(AgendaView.SEMANA)
