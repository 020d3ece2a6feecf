package com.quatetra.app.state

internal class ProfileUpdatedUpdate(
    private val name: String,
    private val photoUri: String?
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // A null photoUri is stored as an empty profilePhotoUri, never as null.
        return state.copy(userName = name, profilePhotoUri = photoUri ?: "")
    }
}
