/*
 * Holds the id of the event being edited, starting at 0.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal fun agendaEditingEventIdState(): MutableIntState =
    mutableIntStateOf(0)
