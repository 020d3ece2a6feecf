/*
 * Holds the selected date as an ISO yyyy-MM-dd string, starting at today in the system default
 * time zone.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate

internal fun agendaSelectedDateValueState(): MutableState<String> =
    mutableStateOf(LocalDate.now().toString())
