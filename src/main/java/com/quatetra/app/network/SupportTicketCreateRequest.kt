/*
 * Carries the subject and message used to create a support ticket.
 */
package com.quatetra.app.network

data class SupportTicketCreateRequest(
    val subject: String,
    val message: String
)
