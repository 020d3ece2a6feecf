/*
 * Stores each dragged timeline value as the pending seek and sets the seeking flag, without moving
 * the controller.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class MixSeekingChangeAction(
    private val mixIsSeeking: MutableState<Boolean>,
    private val mixPendingSeekMs: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        mixIsSeeking.value = true
        mixPendingSeekMs.value = value
    }
}
