/*
 * A string callback that writes each reported error into the shared transient login-error state,
 * replacing any earlier one.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class LoginErrorHandler(
    private val transientLoginError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(error: String) {
        transientLoginError.value = error
    }
}
