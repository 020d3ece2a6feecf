/*
 * Merges freshly loaded profile fields into the state only while it still belongs to the same
 * signed-in user and access token, so a late reply cannot change another session. The shared flag
 * tells the caller whether anything was applied.
 */
package com.quatetra.app.state

import kotlin.jvm.internal.Ref

internal class LazyProfileRefreshUpdate(
    private val expectedUserId: Int,
    private val expectedAccessToken: String?,
    private val newName: String,
    private val newEmail: String,
    private val newPhotoUri: String,
    private val newAccountCreatedAt: String?,
    private val appliedUpdate: Ref.BooleanRef
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        if (!state.isLoggedIn ||
            state.userId != expectedUserId ||
            state.accessToken != expectedAccessToken
        ) return state

        // Blank new values keep the current ones; for example, an empty photo URI leaves the
        // stored photo in place. A null creation time also keeps the current value.
        val nextUserName = newName.ifBlank { state.userName }
        val nextUserEmail = newEmail.ifBlank { state.userEmail }
        val nextProfilePhotoUri = newPhotoUri.ifBlank { state.profilePhotoUri }
        val nextAccountCreatedAt = newAccountCreatedAt ?: state.userAccountCreatedAt
        // When nothing would change, the same state is returned and the flag is not touched.
        if (nextUserName == state.userName &&
            nextUserEmail == state.userEmail &&
            nextProfilePhotoUri == state.profilePhotoUri &&
            nextAccountCreatedAt == state.userAccountCreatedAt
        ) return state

        appliedUpdate.element = true
        return state.copy(
            userAccountCreatedAt = nextAccountCreatedAt,
            userName = nextUserName,
            userEmail = nextUserEmail,
            profilePhotoUri = nextProfilePhotoUri
        )
    }
}
