/*
 * Choir summary; every field is nullable, defaulting to null.
 */
package com.quatetra.app.network

data class AssignedChoirSummary(
    val choir_id: Int? = null,
    val coro_id: Int? = null,
    val name: String? = null,
    val logo_url: String? = null
)
