package com.quatetra.app.network

data class UnreadCountResponse(
    val success: Boolean? = null,
    val unread_count: Int? = null,
    val message: String? = null,
)
