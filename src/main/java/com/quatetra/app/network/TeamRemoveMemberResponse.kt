/*
 * Removal result carrying a nullable success flag, a message and an untyped data map.
 */
package com.quatetra.app.network

data class TeamRemoveMemberResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val data: Map<String, Any>? = null
)
