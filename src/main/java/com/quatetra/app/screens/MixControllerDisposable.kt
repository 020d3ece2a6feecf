/*
 * Releases the mix controller when Compose disposes the effect that returned this result.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.DisposableEffectResult

class MixControllerDisposable(
    private val mixController: MultiTrackMixController
) : DisposableEffectResult {
    override fun dispose() {
        mixController.release()
    }
}
