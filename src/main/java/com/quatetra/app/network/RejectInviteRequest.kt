package com.quatetra.app.network

data class RejectInviteRequest(val token: String)
