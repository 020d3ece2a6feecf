package com.quatetra.app.network

// Generic response for messages
data class ApiMessageResponse(
    val success: Boolean? = null,
    val ok: Boolean? = null,
    val status: String? = null,
    val device_id: Int? = null,
    val code: String? = null,
    val feature: String? = null,
    val upgrade_plan: String? = null,
    val manual_attendance_required: Boolean? = null,
    val message: String? = null,
    val error: String? = null
)
