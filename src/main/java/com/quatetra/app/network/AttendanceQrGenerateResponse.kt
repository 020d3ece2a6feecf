/*
 * Holds a QR generation reply with token, image and check-in URLs and an attendance window, all
 * defaulting to null.
 */
package com.quatetra.app.network

data class AttendanceQrGenerateResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val event: Event? = null,
    val qr_token: String? = null,
    val qr_image_url: String? = null,
    val checkin_url: String? = null,
    val attendance_window: AttendanceWindow? = null,
)
