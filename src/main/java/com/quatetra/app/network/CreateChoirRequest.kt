package com.quatetra.app.network

data class CreateChoirRequest(val name: String)
