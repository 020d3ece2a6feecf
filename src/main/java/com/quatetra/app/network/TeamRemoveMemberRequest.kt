/*
 * Request body naming the member to remove, with optional user and choir ids.
 */
package com.quatetra.app.network

data class TeamRemoveMemberRequest(
    val member_id: Int,
    val user_id: Int? = null,
    val choir_id: Int? = null
)
