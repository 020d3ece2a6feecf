package com.quatetra.app.network

/** Résumé push (succès avec [data]). */
data class TeamInvitePushSummary(
    val push_status: String? = null,
    val push_message: String? = null,
    val push_device_hint: String? = null
)
