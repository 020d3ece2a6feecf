/*
 * Sends a support ticket and writes the outcome into the caller's Compose state. The sent message
 * is the cleaned message with the technical info appended. If the server accepts the ticket, the
 * function stores the ticket id and clears the subject and message fields. Otherwise it sets
 * ticketError.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.SupportTicketCreateRequest

internal suspend fun submitSupportTicket(
    cleanSubject: String,
    cleanMessage: String,
    technicalInfoText: String,
    ticketCreateError: String,
    createdTicketId: MutableState<Int?>,
    ticketSubject: MutableState<String>,
    ticketMessage: MutableState<String>,
    ticketError: MutableState<String?>,
    isTicketSubmitting: MutableState<Boolean>
) {
    runCatching {
        // The body is the user's text, a blank line, a "---" line and then the technical info.
        ApiClient.apiService.createSupportTicket(
            SupportTicketCreateRequest(
                subject = cleanSubject,
                message = "$cleanMessage\n\n---\n$technicalInfoText"
            )
        )
    }.onSuccess { response ->
        if (response.success == true) {
            // A missing or non-positive id is stored as 0, so null or -5 gives 0 while 42 stays
            // 42.
            createdTicketId.value = response.ticket_id?.takeIf { it > 0 } ?: 0
            ticketSubject.value = ""
            ticketMessage.value = ""
        } else {
            // The server's message wins over its error field, and the fallback is used only when
            // both are null.
            ticketError.value = response.message ?: response.error ?: ticketCreateError
        }
    }.onFailure { error ->
        ticketError.value = ApiClient.parseApiMessageError(error)?.message ?: ticketCreateError
    }
    // This runs after success, rejection and thrown errors alike, because runCatching routes
    // exceptions to onFailure.
    isTicketSubmitting.value = false
}
