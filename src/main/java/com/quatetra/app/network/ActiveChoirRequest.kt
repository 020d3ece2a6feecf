/*
 * Request data holding one required, non-null Int choir_id.
 */
package com.quatetra.app.network

data class ActiveChoirRequest(
    val choir_id: Int
)
