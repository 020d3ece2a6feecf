/*
 * Holds optional repertoire filter values; every field defaults to null when omitted.
 */
package com.quatetra.app.network

data class RepertoireFilters(
    val favorites: Boolean? = null,
    val repertoires: Boolean? = null,
    val search: String? = null
)
