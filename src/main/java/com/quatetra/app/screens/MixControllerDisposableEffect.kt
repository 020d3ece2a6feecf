/*
 * Releases the mix controller when the effect leaves composition, ending its use.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.DisposableEffectResult

internal class MixControllerDisposableEffect(
    private val mixController: MultiTrackMixController,
) : DisposableEffectResult
 {
    override fun dispose() {
        mixController.release()
    }
}
