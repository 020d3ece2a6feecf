/*
 * Carries the new profile name and an optional photo.
 */
package com.quatetra.app.network

data class ProfileUpdateRequest(
    val name: String,
    val photo: String? = null
)
