package com.quatetra.app.network

data class VerifyEmailRequest(val token: String)
