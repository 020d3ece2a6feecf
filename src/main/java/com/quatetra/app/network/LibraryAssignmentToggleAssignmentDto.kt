/*
 * Score, choir, assigned and repertoire fields, each nullable and defaulting to null.
 */
package com.quatetra.app.network

data class LibraryAssignmentToggleAssignmentDto(
    val score_id: Int? = null,
    val choir_id: Int? = null,
    val assigned: Boolean? = null,
    val repertoire_id: Int? = null
)
