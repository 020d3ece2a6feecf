package com.quatetra.app.state

private class ProfileUpdatedUpdate(
    private val name: String,
    private val photoUri: String?
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // A null photoUri is stored as an empty profilePhotoUrl, never as null.
        return state.copy(memberName = name, profilePhotoUrl = photoUri ?: "")
    }
}
