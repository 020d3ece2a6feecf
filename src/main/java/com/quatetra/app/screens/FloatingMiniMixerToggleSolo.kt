/*
 * Toggles solo for the bound track by passing its id to the callback.
 */
package com.quatetra.app.screens

private class FloatingMiniMixerToggleSolo(
    private val onToggleSolo: (Int) -> Unit,
    private val trackState: ScoreMixTrackPlaybackState,
) : Function0<Unit> {
    override fun invoke() {
        onToggleSolo(trackState.track.id)
    }
}
