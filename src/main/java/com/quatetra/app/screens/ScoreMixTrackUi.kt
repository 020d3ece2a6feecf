/*
 * Identifier, display label, media type and asset URL of one mix track.
 */
package com.quatetra.app.screens

data class ScoreMixTrackUi(
    val id: Int,
    val label: String,
    val mediaType: String,
    val assetUrl: String
)
