/*
 * Keeps the repertoire screen state in one StateFlow and changes it only through copy-based
 * updates. load fetches a choir's workspace through the repository and skips the call when that
 * choir is already loaded. It also discards results that arrive after another choir has become
 * active. The query, filter and sort setters only change the stored state. toggleFavorite flips an
 * item at once and tracks its id in favoriteMutationIds while the request runs. It then applies
 * the server's value or restores the previous one.
 */
package com.quatetra.app.repertoire

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.RepertoireFilter
import com.quatetra.app.network.RepertoireUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RepertoireViewModel(
    private val repository: RepertoireRepository = RepertoireRepository(),
) : ViewModel() {
    private val _uiState = MutableStateFlow(RepertoireUiState())
    val uiState: StateFlow<RepertoireUiState> = _uiState

    fun load(choirId: Int, forceRefresh: Boolean = false) {
        // A non-positive id resets to a blank state that keeps only that id, so any loaded items
        // are dropped.
        if (choirId <= 0) {
            _uiState.value = RepertoireUiState(activeChoirId = choirId)
            return
        }
        val current = _uiState.value
        // Without forceRefresh, a choir that is already active with items loaded is not fetched
        // again. An empty item list always fetches again.
        if (!forceRefresh && current.activeChoirId == choirId && current.items.isNotEmpty()) return

        viewModelScope.launch {
            // isLoading is set only for an unforced load with no items, and a forced load sets
            // isRefreshing instead. Setting activeChoirId here lets the result handlers recognise
            // when a later load has taken over.
            _uiState.update {
                it.copy(
                    isLoading = !forceRefresh && it.items.isEmpty(),
                    isRefreshing = forceRefresh,
                    errorMessage = null,
                    activeChoirId = choirId,
                )
            }

            runCatching { repository.loadRepertoire(choirId) }
                .onSuccess { data ->
                    _uiState.update {
                        // A choir chosen since this request started keeps its own repertoire.
                        if (it.activeChoirId != choirId) return@update it
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = null,
                            activeChoirId = choirId,
                            repertoires = data.repertoires.orEmpty(),
                            items = data.items.orEmpty(),
                            canToggleFavorite = data.capabilities?.can_toggle_favorite == true,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // A failure for a choir that is no longer active leaves the state
                        // untouched. Otherwise the old items stay in place alongside the error.
                        if (it.activeChoirId != choirId) return@update it
                        // The parsed API message is used first, then a non-blank exception
                        // message, and otherwise null.
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = ApiClient.parseApiMessageError(error)?.message
                                ?: error.message?.takeIf(String::isNotBlank)
                        )
                    }
                }
        }
    }

    fun setQuery(query: String) {
        _uiState.update { it.copy(query = query) }
    }

    fun setFilter(filter: RepertoireFilter) {
        _uiState.update { it.copy(filter = filter) }
    }

    fun toggleSort() {
        _uiState.update { it.copy(sortDirection = it.sortDirection.toggled()) }
    }

    fun toggleFavorite(itemAssignmentId: Int) {
        if (itemAssignmentId <= 0) return
        val current = _uiState.value
        // Ids that are not in the current items return without any change.
        val item = current.items.firstOrNull { it.assignmentId() == itemAssignmentId } ?: return
        // A null is_favorite counts as not favorite, so toggling it yields true.
        val nextFavorite = item.is_favorite != true
        // Captured before launching so that the request uses the choir that was active when the
        // toggle happened.
        val activeChoirId = current.activeChoirId

        // Optimistic update; reverted to the previous value if the request fails.
        _uiState.update { state ->
            state.copy(
                favoriteMutationIds = state.favoriteMutationIds + itemAssignmentId,
                items = state.items.map {
                    if (it.assignmentId() == itemAssignmentId) it.copy(is_favorite = nextFavorite) else it
                },
            )
        }

        viewModelScope.launch {
            runCatching { repository.setFavorite(itemAssignmentId, nextFavorite, activeChoirId) }
                .onSuccess { server ->
                    _uiState.update { state ->
                        state.copy(
                            favoriteMutationIds = state.favoriteMutationIds - itemAssignmentId,
                            items = state.items.map {
                                // The value the repository returns replaces whatever the item
                                // holds at this moment.
                                if (it.assignmentId() == itemAssignmentId) it.copy(is_favorite = server) else it
                            }
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update { state ->
                        state.copy(
                            favoriteMutationIds = state.favoriteMutationIds - itemAssignmentId,
                            errorMessage = ApiClient.parseApiMessageError(error)?.message
                                ?: error.message?.takeIf(String::isNotBlank),
                            items = state.items.map {
                                // Restores the is_favorite value captured before the optimistic
                                // flip. The id is removed from favoriteMutationIds in both
                                // outcomes.
                                if (it.assignmentId() == itemAssignmentId) it.copy(is_favorite = item.is_favorite) else it
                            }
                        )
                    }
                }
        }
    }
}
