/*
 * Holds a pin reply: the resulting pinned state and pinned_at value, or an error message and error
 * code; every field is nullable.
 */
package com.quatetra.app.network

data class NotificationPinResponse(
    val success: Boolean? = null,
    val pinned: Boolean? = null,
    val pinned_at: String? = null,
    val message: String? = null,
    val error: String? = null,
    val error_code: String? = null
)
