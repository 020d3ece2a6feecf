/*
 * Holds an optional choir id and two optional name fields.
 */
package com.quatetra.app.push

data class NotificationChoir(
    val id: Int? = null,
    val name: String? = null,
    val nombre: String? = null
)
