/*
 * A no-argument callback that records the save-credentials prompt as seen in the store, then
 * clears the view model's pending prompt.
 */
package com.quatetra.app.navigation

import com.quatetra.app.session.CredentialStore
import com.quatetra.app.state.AppStateViewModel

internal class DismissSavePromptAction(
    private val credentialStore: CredentialStore,
    private val viewModel: AppStateViewModel,
) : () -> Unit {
    override fun invoke() {
        credentialStore.markSavePromptSeen()
        viewModel.clearPendingCredentialsPrompt()
    }
}
