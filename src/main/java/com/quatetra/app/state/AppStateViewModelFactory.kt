/*
 * Builds the app-state view model for ViewModelProvider, handing it the factory's session manager
 * and credential store, and rejects every other requested class.
 */
package com.quatetra.app.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quatetra.app.session.CredentialStore
import com.quatetra.app.session.SessionManager

class AppStateViewModelFactory(
    private val sessionManager: SessionManager,
    private val credentialStore: CredentialStore,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes supertypes such as ViewModel, and AppStateViewModel is an
        // instance of each of them, so the unchecked cast below holds.
        if (!modelClass.isAssignableFrom(AppStateViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }

        @Suppress("UNCHECKED_CAST")
        return AppStateViewModel(
            sessionManager = sessionManager,
            credentialStore = credentialStore,
        ) as T
    }
}
