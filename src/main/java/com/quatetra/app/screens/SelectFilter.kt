/*
 * Switches the inbox filter and clears both the success and error messages, so a message from the
 * previous view does not stay on screen.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class SelectFilter(
    private val selectedFilter: MutableState<NotificationInboxFilter>,
    private val actionMessage: MutableState<String?>,
    private val actionErrorMessage: MutableState<String?>,
) : (NotificationInboxFilter) -> Unit {
    override fun invoke(filter: NotificationInboxFilter) {
        selectedFilter.value = filter
        actionMessage.value = null
        actionErrorMessage.value = null
    }
}
