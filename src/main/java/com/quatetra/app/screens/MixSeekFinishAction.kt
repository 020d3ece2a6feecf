/*
 * Ends a timeline drag by seeking the mix controller to the pending position and then clearing the
 * seeking flag.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal class MixSeekFinishAction(
    private val mixController: MultiTrackMixController,
    private val mixPendingSeekMs: MutableState<Float>,
    private val mixTimelinePositionMs: MutableState<Float>,
    private val mixIsSeeking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val target = mixPendingSeekMs.value.roundToInt()
        mixController.seekTo(target)
        // The rounded value is used, so a pending 1234.6 becomes 1235 for both the controller and
        // the timeline.
        mixTimelinePositionMs.value = target.toFloat()
        mixIsSeeking.value = false
    }
}
