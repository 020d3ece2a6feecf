/*
 * A no-argument callback that clears the shown login error, then retries login with the saved
 * email and password, so a stale message is gone before the new attempt starts.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

import com.quatetra.app.session.SavedCredentials
import com.quatetra.app.state.AppStateViewModel

internal class RetryLoginAction(
    private val viewModel: AppStateViewModel,
    private val savedCredentials: SavedCredentials,
    private val transientLoginError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        transientLoginError.value = null
        viewModel.login(savedCredentials.email, savedCredentials.password, false)
    }
}
