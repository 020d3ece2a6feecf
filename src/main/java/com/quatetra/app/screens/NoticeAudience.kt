/*
 * Immutable pairing of an optional role with a label, compared by value.
 */
package com.quatetra.app.screens

internal data class NoticeAudience(
    val role: String?,
    val label: String
)
