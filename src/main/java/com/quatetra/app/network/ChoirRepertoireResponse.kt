/*
 * Wraps a repertoire reply; items() returns an empty list when data is null.
 */
package com.quatetra.app.network

data class ChoirRepertoireResponse(
    val success: Boolean? = null,
    val data: List<ChoirRepertoireItem>? = null,
    val message: String? = null,
) {
    fun items(): List<ChoirRepertoireItem> = data.orEmpty()
}
