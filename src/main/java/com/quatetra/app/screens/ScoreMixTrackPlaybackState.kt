/*
 * Playback status of one mix track, defaulting to not ready, unmuted, full volume.
 */
package com.quatetra.app.screens

data class ScoreMixTrackPlaybackState(
    val track: ScoreMixTrackUi,
    val isReady: Boolean = false,
    val isMuted: Boolean = false,
    val isSolo: Boolean = false,
    val volume: Float = 1f,
    val errorMessage: String? = null
)
