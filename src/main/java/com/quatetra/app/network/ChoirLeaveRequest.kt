/*
 * Request body with a single required, non-null choir_id.
 */
package com.quatetra.app.network

data class ChoirLeaveRequest(
    val choir_id: Int,
)
