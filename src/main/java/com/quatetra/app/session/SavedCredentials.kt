package com.quatetra.app.session

/**
 * An email and password pair as kept by CredentialStore. data class toString prints the password,
 * so instances must not be logged.
 */
data class SavedCredentials(
    val email: String,
    val password: String,
)
