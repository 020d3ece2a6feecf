/*
 * Pairs a dynamic cue with an optional notification id, which defaults to null.
 */
package com.quatetra.app.navigation

internal data class CentralRememberedCue(
    val cue: CentralDynamicCue,
    val notificationId: Int? = null
)
