/*
 * Stores the voice the user picked; passing null clears the choice.
 */
package com.quatetra.app.screens

internal class OnVoiceSelected(
    private val selectedVoiceId: androidx.compose.runtime.MutableState<Int?>
) : (Int?) -> Unit {
    override fun invoke(voiceId: Int?) {
        selectedVoiceId.value = voiceId
    }
}
