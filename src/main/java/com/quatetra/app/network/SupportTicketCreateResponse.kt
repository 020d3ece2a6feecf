/*
 * Reply to creating a support ticket. Every field is nullable and defaults to null.
 */
package com.quatetra.app.network

data class SupportTicketCreateResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val ticket_id: Int? = null,
    val status: String? = null,
    val priority: String? = null,
    val related_plan_code: String? = null,
    val admin_url: String? = null,
    val error: String? = null
)
