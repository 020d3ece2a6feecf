/*
 * Wraps a repertoire workspace reply; all three fields default to null.
 */
package com.quatetra.app.network

data class RepertoireWorkspaceResponse(
    val success: Boolean? = null,
    val data: RepertoireWorkspaceData? = null,
    val message: String? = null
)
