package com.quatetra.app.network

/**
 * A member's voice; either field may be absent.
 */
data class TeamVoice(
    val name: String? = null,
    val abbreviation: String? = null,
)
