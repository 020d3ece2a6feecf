/*
 * Title, subtitle and track list describing one score's mix.
 */
package com.quatetra.app.screens

data class ScoreMixMeta(
    val title: String,
    val subtitle: String,
    val tracks: List<ScoreMixTrackUi>
)
