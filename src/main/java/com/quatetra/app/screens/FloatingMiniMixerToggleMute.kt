/*
 * Toggles mute for the bound track by passing its id to the callback.
 */
package com.quatetra.app.screens

private class FloatingMiniMixerToggleMute(
    private val onToggleMute: (Int) -> Unit,
    private val trackState: ScoreMixTrackPlaybackState,
) : Function0<Unit> {
    override fun invoke() {
        onToggleMute(trackState.track.id)
    }
}
