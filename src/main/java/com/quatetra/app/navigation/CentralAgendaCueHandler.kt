/*
 * Writes the agenda cue flag and its rehearsal flag into two Compose states, updating both on
 * every call so readers see a matching pair.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class CentralAgendaCueHandler(
    private val shellCentralAgendaCue: MutableState<Boolean>,
    private val shellCentralAgendaIsRehearsal: MutableState<Boolean>,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(hasCue: Boolean, isRehearsal: Boolean) {
        shellCentralAgendaCue.value = hasCue
        shellCentralAgendaIsRehearsal.value = isRehearsal
    }
}
