/*
 * Request body that sets one assignment's favorite flag, with an optional choir.
 */
package com.quatetra.app.network

data class RepertoireFavoriteRequest(
    val assignment_id: Int,
    val favorite: Boolean,
    val choir_id: Int? = null,
)
