package com.quatetra.app.network

data class InviteTokenRequest(val token: String)
