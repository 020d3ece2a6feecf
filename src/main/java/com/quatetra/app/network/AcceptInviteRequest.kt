/*
 * Request data holding a required token and an optional voice_id that defaults to null.
 */
package com.quatetra.app.network

data class AcceptInviteRequest(val token: String, val voice_id: Int? = null)
