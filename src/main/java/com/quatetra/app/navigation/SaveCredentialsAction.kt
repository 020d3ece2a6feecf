/*
 * A no-argument callback that saves the given email and password, marks the save prompt as seen,
 * sets the shared saved-credentials flag and clears the view model's pending prompt.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SavedCredentials
import com.quatetra.app.state.AppStateViewModel

internal class SaveCredentialsAction(
    private val credentialStore: CredentialStore,
    private val credentials: SavedCredentials,
    private val viewModel: AppStateViewModel,
    private val hasSavedCredentials: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Both store calls run before any UI state changes, so the flag is set and the prompt
        // dismissed only after the credentials have been written.
        credentialStore.saveCredentials(credentials.email, credentials.password)
        credentialStore.markSavePromptSeen()
        hasSavedCredentials.value = true
        viewModel.clearPendingCredentialsPrompt()
    }
}
