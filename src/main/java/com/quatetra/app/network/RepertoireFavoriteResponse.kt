/*
 * Reply to a favorite change, with success and ok as separate optional flags that stay null when
 * absent.
 */
package com.quatetra.app.network

data class RepertoireFavoriteResponse(
    val success: Boolean? = null,
    val ok: Boolean? = null,
    val assignment_id: Int? = null,
    val favorite: Boolean? = null,
    val message: String? = null,
)
