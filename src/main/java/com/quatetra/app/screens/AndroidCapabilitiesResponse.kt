/*
 * Maps a JSON object of feature flags through Gson, one nullable Boolean per capability.
 */
package com.quatetra.app.screens

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave a flag null rather than false, so callers must choose how to treat unknown
 * capabilities.
 */
data class AndroidCapabilitiesResponse(
    @SerializedName("agenda_base") val agenda_base: Boolean? = null,
    @SerializedName("agenda") val agenda: Boolean? = null,
    @SerializedName("attendance_qr") val attendance_qr: Boolean? = null,
    @SerializedName("agenda_plus") val agenda_plus: Boolean? = null,
    @SerializedName("notifications_inbox") val notifications_inbox: Boolean? = null,
    @SerializedName("notifications_email") val notifications_email: Boolean? = null,
    @SerializedName("notifications_push") val notifications_push: Boolean? = null
)
