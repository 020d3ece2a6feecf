package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

// Flips the password field between masked and plain text.
internal class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Stores the negation of the current value, so two calls restore the original state.
        setAuthPasswordVisible(passwordVisible = passwordVisible,value = !authPasswordVisible(passwordVisible))
    }
}
