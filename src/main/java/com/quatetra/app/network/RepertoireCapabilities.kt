/*
 * Holds four optional repertoire permission flags, each null when absent.
 */
package com.quatetra.app.network

data class RepertoireCapabilities(
    val can_create_repertoire: Boolean? = null,
    val can_assign: Boolean? = null,
    val can_manage_visibility: Boolean? = null,
    val can_toggle_favorite: Boolean? = null,
)
