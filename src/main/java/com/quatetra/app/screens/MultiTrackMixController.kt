/*
 * Keeps one MediaPlayer per mix track and drives them as a group, so all tracks play, pause and
 * seek together. prepare fetches every track's file concurrently through cacheMixTrackFile, builds
 * a player on the IO dispatcher for each file it gets, stores the prepared players by track id,
 * and then applies the mix. The transport methods act on every stored player and share one
 * position. pauseAll and resyncIfNeeded refresh that position from the first player that is
 * playing. prepare calls release first, so rebuilding the players never keeps stale ones.
 */
package com.quatetra.app.screens

import android.content.Context
import android.media.MediaPlayer
import com.quatetra.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class MultiTrackMixController {
    /**
     * The linked map keeps insertion order, so the first player is the first track in the prepared
     * list that succeeded. Only players that prepared successfully are stored.
     */
    private val players = linkedMapOf<Int, MediaPlayer>()
    /**
     * Holds the last known position in milliseconds and is used when no player can report one.
     * release resets it to 0.
     */
    private var sharedPositionMs = 0
    private var masterVolume = 1f

    suspend fun prepare(
        context: Context,
        scoreId: Int,
        states: List<ScoreMixTrackPlaybackState>
    ): List<ScoreMixTrackPlaybackState> {
        release()
        val downloads = coroutineScope {
            states.map { state ->
                async {
                    // runCatching stores a failed fetch as a Result, so one failing track does not
                    // cancel the others inside coroutineScope.
                    state.track.id to runCatching { cacheMixTrackFile(context, scoreId, state.track) }
                }
            }.map { it.await() }.associate { it.first to it.second }
        }
        return withContext(Dispatchers.IO) {
            states.map { state ->
                val file = downloads[state.track.id]?.getOrNull()
                // A missing file yields a state that is not ready. Its message comes from the
                // fetch exception, or from the download error string if there is none.
                if (file == null) {
                    val error = downloads[state.track.id]?.exceptionOrNull()
                    return@map state.copy(
                        isReady = false,
                        errorMessage = error?.message ?: viewerText(
                            context,
                            R.string.score_viewer_track_download_error
                        )
                    )
                }

                val created = MediaPlayer()
                // If preparing fails, the half-built player is released and never stored.
                runCatching {
                    created.apply {
                        setDataSource(file.absolutePath)
                        prepare()
                        setVolume(state.volume, state.volume)
                    }
                }.onFailure { created.release() }.fold(
                    onSuccess = { player ->
                        players[state.track.id] = player
                        state.copy(
                            isReady = true,
                            errorMessage = null
                        )
                    },
                    onFailure = { error ->
                        state.copy(
                            isReady = false,
                            errorMessage = error.message ?: viewerText(
                                context,
                                R.string.score_viewer_track_prepare_error
                            )
                        )
                    }
                )
            }.also {
                updateMix(it)
            }
        }
    }

    fun playAll(noReadyTracksMessage: String): String? {
        val readyPlayers = players.values.toList()
        if (readyPlayers.isEmpty()) return noReadyTracksMessage
        val anchor = sharedPositionMs.coerceAtLeast(0)
        readyPlayers.forEach { player ->
            runCatching {
                // Only players more than 40 ms away from the anchor are sought. For example, with
                // the anchor at 1000, a player at 1030 is left alone but one at 1050 is sought.
                if (kotlin.math.abs(player.currentPosition - anchor) > 40) {
                    player.seekTo(anchor)
                }
            }
        }
        // All seeks finish in the loop above before any player starts.
        readyPlayers.forEach { player ->
            runCatching { player.start() }
        }
        // A null result means playback started. A non-null result is the message to show.
        return null
    }

    fun pauseAll() {
        // The position is captured before pausing, because currentAnchorPosition prefers a player
        // that is playing.
        sharedPositionMs = currentAnchorPosition()
        players.values.forEach { player ->
            runCatching {
                if (player.isPlaying) {
                    player.pause()
                }
            }
        }
    }

    fun seekTo(positionMs: Int) {
        sharedPositionMs = positionMs.coerceAtLeast(0)
        players.values.forEach { player ->
            runCatching { player.seekTo(sharedPositionMs) }
        }
    }

    fun seekBy(deltaMs: Int): Int {
        // The result is clamped to the range from 0 to the longest duration. For example, at 3000
        // with a delta of -5000 it gives 0, and at 58000 with +5000 and a 60000 duration it gives
        // 60000.
        val nextPosition = (currentAnchorPosition() + deltaMs).coerceIn(0, durationMs().coerceAtLeast(0))
        seekTo(nextPosition)
        return nextPosition
    }

    fun updateMix(states: List<ScoreMixTrackPlaybackState>, masterVolume: Float = this.masterVolume) {
        this.masterVolume = masterVolume.coerceIn(0f, 1f)
        // Solo counts only on ready tracks. Mute wins over solo.
        val soloActive = states.any { it.isReady && it.isSolo }
        states.forEach { state ->
            val player = players[state.track.id] ?: return@forEach
            val audible = when {
                !state.isReady -> false
                state.isMuted -> false
                soloActive -> state.isSolo
                else -> true
            }
            // For example, a track volume of 0.8 with a master volume of 0.5 gives 0.4.
            val resolvedVolume = if (audible) state.volume.coerceIn(0f, 1f) * this.masterVolume else 0f
            runCatching { player.setVolume(resolvedVolume, resolvedVolume) }
        }
    }

    fun hasActivePlayback(): Boolean = players.values.any { runCatching { it.isPlaying }.getOrDefault(false) }

    // Realigns playing tracks that drifted too far from the first playing one.
    fun resyncIfNeeded() {
        // Nothing changes when no player is playing.
        val anchorPlayer = players.values.firstOrNull { runCatching { it.isPlaying }.getOrDefault(false) } ?: return
        val anchorPosition = runCatching { anchorPlayer.currentPosition }.getOrDefault(sharedPositionMs)
        sharedPositionMs = anchorPosition
        players.values.forEach { player ->
            if (player === anchorPlayer || !runCatching { player.isPlaying }.getOrDefault(false)) return@forEach
            val currentPosition = runCatching { player.currentPosition }.getOrDefault(anchorPosition)
            // This tolerance of 90 ms is wider than the 40 ms that playAll uses.
            if (kotlin.math.abs(currentPosition - anchorPosition) > 90) {
                runCatching { player.seekTo(anchorPosition) }
            }
        }
    }

    fun currentPositionMs(): Int = currentAnchorPosition()

    /**
     * Returns the longest track's duration, or 0 when there are no players.
     */
    fun durationMs(): Int = players.values.maxOfOrNull { runCatching { it.duration }.getOrDefault(0) } ?: 0

    fun release() {
        pauseAll()
        players.values.forEach { player ->
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        players.clear()
        sharedPositionMs = 0
        masterVolume = 1f
    }

    /**
     * Falls back from a playing player, to the first stored player, to sharedPositionMs.
     */
    private fun currentAnchorPosition(): Int {
        val playingPlayer = players.values.firstOrNull { runCatching { it.isPlaying }.getOrDefault(false) }
        if (playingPlayer == null) {
            return players.values.firstOrNull()?.let { player ->
                runCatching { player.currentPosition }.getOrDefault(sharedPositionMs)
            } ?: sharedPositionMs
        }
        return runCatching { playingPlayer.currentPosition }.getOrDefault(sharedPositionMs)
    }
}
