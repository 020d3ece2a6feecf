/*
 * Describes a new choir notification; by default it shows on the dashboard and is sent internally
 * and by push but not by email, with no target role.
 */
package com.quatetra.app.network

data class NotificationCreateRequest(
    val choir_id: Int,
    val type: String,
    val title: String,
    val body: String,
    val target_role: String? = null,
    val show_on_dashboard: Boolean = true,
    val send_internal: Boolean = true,
    val send_push: Boolean = true,
    val send_email: Boolean = false
)
