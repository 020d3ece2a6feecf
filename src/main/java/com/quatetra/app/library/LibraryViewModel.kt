/*
 * Holds the library screen's state in one StateFlow of LibraryUiState and drives it from
 * repository calls launched in viewModelScope. load fills the folder lists and the flags that
 * enable favorite and manage actions. The Assign and Share sheets live in state as manageSheet,
 * and every setter or async result first checks that the same kind of sheet is still open before
 * writing to it. A successful submit hides the sheet, sets a toast and forces a reload. Favorites
 * are flipped optimistically, then confirmed or reverted, while shareSearchJob debounces user
 * search.
 */
package com.quatetra.app.library

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.RepertoireItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every public method mutates _uiState through update or a whole-value write; results from
 * coroutines re-check the current state rather than trusting values read before the suspension.
 */
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LibraryRepository()
    /**
     * Only the most recent debounced share search; it is cancelled by each new setShareQuery call
     * and by dismissManageSheet.
     */
    private var shareSearchJob: Job? = null

    private val _uiState = MutableStateFlow(LibraryUiState())
    /**
     * Exposed read-only so that only this class can change the state.
     */
    val uiState: StateFlow<LibraryUiState> = _uiState

    /* ── helpers internes ─────────────────────────────────────── */

    private fun formattedBaseMessage(message: String?): String {
        // Null, empty or whitespace-only messages all fall through to the generic resource string,
        // so the result is never blank.
        val trimmed = message?.trim().orEmpty()
        if (trimmed.isNotEmpty()) return trimmed
        return getApplication<Application>().getString(R.string.library_action_done)
    }

    /**
     * Builds the success toast. For example, notificationsSent = 3 returns the count variant with
     * the base message and 3. Null counts as 0. With 0 and the skip reason
     * "send_notification_false", the base message is wrapped in the user-choice string; any other
     * reason leaves the base message as is.
     */
    private fun formatLibrarySuccessToast(
        message: String?,
        notificationsSent: Int?,
        notificationSkipReason: String?,
    ): String {
        val app = getApplication<Application>()
        var out = formattedBaseMessage(message)
        val n = notificationsSent ?: 0
        when {
            n > 0 -> return app.getString(R.string.library_toast_message_and_notice_count, out, n)
            notificationSkipReason == "send_notification_false" ->
                out = app.getString(R.string.library_toast_success_notices_skipped_user_choice, out)
            else -> {}
        }
        return out
    }

    /**
     * Precedence is the parsed API message, then the trimmed exception message, then the given
     * resource, so sheet errors are never null or blank, unlike the errorMessage written by load
     * and toggleFavorite.
     */
    private fun errorMessageOrFallback(error: Throwable, fallbackRes: Int): String {
        ApiClient.parseApiMessageError(error)?.message?.let { return it }
        val plain = error.message?.trim()?.takeIf { it.isNotEmpty() }
        return plain ?: getApplication<Application>().getString(fallbackRes)
    }

    /* ── chargement bibliothèque ──────────────────────────────── */

    fun load(choirId: Int, forceRefresh: Boolean = false) {
        // A non-positive id replaces the whole state, dropping folders, query, toast and any open
        // sheet.
        if (choirId <= 0) {
            _uiState.value = LibraryUiState(activeChoirId = choirId)
            return
        }
        val snapshot = _uiState.value
        // A choir whose library came back empty never counts as loaded, so every later call
        // refetches it.
        val sameChoirWithContent = snapshot.activeChoirId == choirId
            && (snapshot.folders.isNotEmpty() || snapshot.withoutFolderItems.isNotEmpty())
        // Without forceRefresh, repeated calls for a choir that already has content do nothing.
        if (!forceRefresh && sameChoirWithContent) return

        viewModelScope.launch {
            // isLoading is set only for a non-forced load with no content yet; a forced refresh
            // sets isRefreshing instead, so the current lists stay visible. Example: forceRefresh
            // = true gives isLoading = false and isRefreshing = true.
            _uiState.update { state ->
                state.copy(
                    isLoading = !forceRefresh && state.folders.isEmpty() && state.withoutFolderItems.isEmpty(),
                    errorMessage = null,
                    activeChoirId = choirId,
                    isRefreshing = forceRefresh,
                )
            }
            runCatching {
                repository.loadLibrary()
            }.onSuccess { response ->
                val folders = response.folderItems()
                val withoutFolderItems = response.unassignedFolderItems()
                // hasAssignments enables canToggleFavorite when any work, in a folder or
                // unassigned, has a positive assignmentId; hasScores does the same for
                // canManageAssignments using scoreId.
                val hasAssignments = folders.any { it.works().any { entry -> entry.assignmentId() > 0 } }
                    || withoutFolderItems.any { entry -> entry.assignmentId() > 0 }
                val hasScores = folders.any { it.works().any { entry -> entry.scoreId() > 0 } }
                    || withoutFolderItems.any { entry -> entry.scoreId() > 0 }
                _uiState.update {
                    // A choir chosen since this request started keeps its own library.
                    if (it.activeChoirId != choirId) return@update it
                    it.copy(
                        activeChoirId = choirId,
                        folders = folders,
                        withoutFolderItems = withoutFolderItems,
                        canToggleFavorite = hasAssignments,
                        canManageAssignments = hasScores,
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // The same guard as on success, so a failure from a superseded request does
                    // not clear the spinner or show an error for another choir.
                    if (it.activeChoirId != choirId) return@update it
                    // errorMessage can end up null here when the exception message is null or
                    // blank.
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = ApiClient.parseApiMessageError(error)?.message ?: error.message?.takeIf { msg -> msg.isNotBlank() },
                    )
                }
            }
        }
    }

    fun setQuery(query: String) {
        // Only stores the text; nothing in this class filters by it.
        _uiState.update { it.copy(query = query) }
    }

    fun consumeToast() {
        // Clearing the toast matters because StateFlow skips values equal to the current one, so
        // an identical toast set later would not be emitted again.
        _uiState.update { it.copy(toastMessage = null) }
    }

    /* ── dismiss sheet ────────────────────────────────────────── */

    fun dismissManageSheet() {
        // Stops a pending debounced search so it cannot run after the sheet closes.
        shareSearchJob?.cancel()
        _uiState.update { it.copy(manageSheet = LibraryManageSheet.Hidden) }
    }

    /* ── sheet assign ─────────────────────────────────────────── */

    fun openAssignSheet(scoreId: Int, title: String) {
        if (scoreId <= 0) return
        val choirId = _uiState.value.activeChoirId
        // Assigning needs an active choir because the repertoires are fetched for it.
        if (choirId <= 0) return

        _uiState.update {
            // The sheet is shown at once in its loading state, before the repertoire request
            // returns.
            it.copy(manageSheet = LibraryManageSheet.Assign(scoreId, title, isLoadingRepertoires = true))
        }

        viewModelScope.launch {
            runCatching {
                repository.getChoirRepertoire(choirId)
            }.onSuccess { response ->
                val entries = response.items().filter { (it.id ?: 0) > 0 }
                // D'abord un répertoire actif et assigné, sinon premier de la liste
                val firstActive = entries.firstOrNull { it.is_unassigned != true && it.is_active != false }
                    ?: entries.firstOrNull()
                // selectedRepertoireId stays null when no entry has a positive id. Example: with
                // entries [unassigned, active], the second one is preselected.
                _uiState.update { state ->
                    val assign = state.manageSheet as? LibraryManageSheet.Assign ?: return@update state
                    state.copy(
                        manageSheet = assign.copy(
                            isLoadingRepertoires = false,
                            repertoires = entries,
                            selectedRepertoireId = firstActive?.id,
                            error = null,
                        )
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    val assign = state.manageSheet as? LibraryManageSheet.Assign ?: return@update state
                    state.copy(
                        manageSheet = assign.copy(
                            isLoadingRepertoires = false,
                            error = errorMessageOrFallback(error, R.string.library_error_load_repertoires),
                        )
                    )
                }
            }
        }
    }

    fun setAssignRepertoire(repertoireId: Int?) {
        _uiState.update { state ->
            val assign = state.manageSheet as? LibraryManageSheet.Assign ?: return@update state
            // Null is allowed here, and submit treats it like a non-positive id.
            state.copy(manageSheet = assign.copy(selectedRepertoireId = repertoireId))
        }
    }

    fun setAssignSendNotification(value: Boolean) {
        _uiState.update { state ->
            val assign = state.manageSheet as? LibraryManageSheet.Assign ?: return@update state
            state.copy(manageSheet = assign.copy(sendNotification = value))
        }
    }

    fun submitAssignSheet() {
        val state = _uiState.value
        val assign = state.manageSheet as? LibraryManageSheet.Assign ?: return
        val choirId = state.activeChoirId
        // isSaving blocks a second submit while the first request is still in flight.
        if (choirId <= 0 || assign.isSaving) return

        // A selected id of 0 or less is sent as null rather than as that number.
        val explicitRepId = assign.selectedRepertoireId?.takeIf { it > 0 }
        _uiState.update { current ->
            val sheet = current.manageSheet as? LibraryManageSheet.Assign ?: return@update current
            current.copy(manageSheet = sheet.copy(isSaving = true, error = null))
        }

        viewModelScope.launch {
            runCatching {
                // Uses the assign snapshot and choirId read before launch, so edits made to the
                // sheet after submitting are not sent.
                repository.assignScoreToChoir(
                    scoreId = assign.scoreId,
                    choirId = choirId,
                    repertoireId = explicitRepId,
                    sendNotification = assign.sendNotification,
                )
            }.onSuccess { response ->
                val toast = formatLibrarySuccessToast(
                    response.message,
                    response.notifications_sent,
                    response.notification_skipped_reason,
                )
                // On success the sheet is hidden whatever kind is open at that moment.
                _uiState.update {
                    it.copy(manageSheet = LibraryManageSheet.Hidden, toastMessage = toast)
                }
                // Forces a reload, because load would otherwise skip a choir that already has
                // content.
                load(choirId, forceRefresh = true)
            }.onFailure { error ->
                _uiState.update { current ->
                    val sheet = current.manageSheet as? LibraryManageSheet.Assign ?: return@update current
                    current.copy(
                        manageSheet = sheet.copy(
                            isSaving = false,
                            error = errorMessageOrFallback(error, R.string.library_error_assign_generic),
                        )
                    )
                }
            }
        }
    }

    /* ── sheet share ──────────────────────────────────────────── */

    fun openShareSheet(scoreId: Int, title: String) {
        if (scoreId <= 0) return
        _uiState.update {
            // A fresh Share sheet with default fields replaces any sheet that is open.
            it.copy(manageSheet = LibraryManageSheet.Share(scoreId = scoreId, title = title))
        }
    }

    fun setShareQuery(query: String) {
        _uiState.update { state ->
            val share = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
            state.copy(manageSheet = share.copy(query = query))
        }

        // Each keystroke cancels the previous job, so only the call followed by 350 ms without
        // another one reaches the search. Example: typing "abc" quickly runs one search for "abc".
        shareSearchJob?.cancel()
        shareSearchJob = viewModelScope.launch {
            // debounce 350 ms
            delay(350)

            // The query is re-read from state after the delay, so the latest text is searched even
            // if the sheet was edited meanwhile.
            val currentSheet = _uiState.value.manageSheet
            val share = currentSheet as? LibraryManageSheet.Share ?: return@launch
            val trimmedQuery = share.query.trim()

            // Fewer than two characters after trimming clears the results without calling the
            // repository. Example: " a " trims to "a", which has length 1.
            if (trimmedQuery.length < 2) {
                _uiState.update { state ->
                    val s = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
                    state.copy(manageSheet = s.copy(isSearching = false, users = emptyList()))
                }
                return@launch
            }

            _uiState.update { state ->
                val s = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
                state.copy(manageSheet = s.copy(isSearching = true, error = null))
            }

            runCatching {
                repository.searchShareUsers(trimmedQuery)
            }.onSuccess { users ->
                _uiState.update { state ->
                    val s = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
                    state.copy(manageSheet = s.copy(isSearching = false, users = users))
                }
            }.onFailure { error ->
                // A newer keystroke cancelled this search; that is no search error.
                if (error is CancellationException) throw error
                // Errors leave the previous user list in place and only set the error text.
                _uiState.update { state ->
                    val s = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
                    state.copy(
                        manageSheet = s.copy(
                            isSearching = false,
                            error = errorMessageOrFallback(error, R.string.library_error_search_users),
                        )
                    )
                }
            }
        }
    }

    fun toggleShareUser(userId: Int) {
        if (userId <= 0) return
        _uiState.update { state ->
            val share = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
            val next = share.selectedIds.toMutableSet()
            // add returns false when the id is already selected, which makes this a toggle.
            if (!next.add(userId)) next.remove(userId)
            state.copy(manageSheet = share.copy(selectedIds = next))
        }
    }

    fun setShareSendNotification(value: Boolean) {
        _uiState.update { state ->
            val share = state.manageSheet as? LibraryManageSheet.Share ?: return@update state
            state.copy(manageSheet = share.copy(sendNotification = value))
        }
    }

    fun submitShareSheet() {
        val state = _uiState.value
        val share = state.manageSheet as? LibraryManageSheet.Share ?: return
        // Sharing needs at least one selected user and no save already running.
        if (share.isSaving || share.selectedIds.isEmpty()) return

        _uiState.update { current ->
            val s = current.manageSheet as? LibraryManageSheet.Share ?: return@update current
            current.copy(manageSheet = s.copy(isSaving = true, error = null))
        }

        viewModelScope.launch {
            runCatching {
                repository.shareLibraryWork(
                    scoreId = share.scoreId,
                    userIds = share.selectedIds.toList(),
                    sendNotification = share.sendNotification,
                )
            }.onSuccess { response ->
                val toast = formatLibrarySuccessToast(
                    response.message,
                    response.notifications_sent,
                    response.notification_skipped_reason,
                )
                // The choir is read when the request succeeds, not when it was submitted, unlike
                // submitAssignSheet.
                val choirId = _uiState.value.activeChoirId
                _uiState.update {
                    it.copy(manageSheet = LibraryManageSheet.Hidden, toastMessage = toast)
                }
                // The reload is skipped when no choir is active.
                if (choirId > 0) load(choirId, forceRefresh = true)
            }.onFailure { error ->
                _uiState.update { current ->
                    val s = current.manageSheet as? LibraryManageSheet.Share ?: return@update current
                    current.copy(
                        manageSheet = s.copy(
                            isSaving = false,
                            error = errorMessageOrFallback(error, R.string.library_error_share_generic),
                        )
                    )
                }
            }
        }
    }

    /* ── favorite ─────────────────────────────────────────────── */

    fun toggleFavorite(assignmentId: Int) {
        if (assignmentId <= 0) return
        val snapshot = _uiState.value
        val choirId = snapshot.activeChoirId
        // The assignment must exist in the current lists and have a non-null is_favorite;
        // otherwise the call does nothing.
        val item = findItem(snapshot, assignmentId) ?: return
        val nextFavorite = !(item.is_favorite ?: return)

        // Optimistic update applied before the request. Each folder's list is rebuilt from works()
        // into items with obras set to null, and the id is added to favoriteMutationIds while the
        // request is pending.
        _uiState.update { state ->
            state.copy(
                folders = state.folders.map { folder ->
                    folder.copy(obras = null, items = folder.works().map { w ->
                        if (w.assignmentId() == assignmentId) w.copy(is_favorite = nextFavorite) else w
                    })
                },
                withoutFolderItems = state.withoutFolderItems.map { w ->
                    if (w.assignmentId() == assignmentId) w.copy(is_favorite = nextFavorite) else w
                },
                favoriteMutationIds = state.favoriteMutationIds + assignmentId,
            )
        }

        // Success writes the value returned by the repository, which may differ from nextFavorite.
        // Failure restores !nextFavorite and sets the screen-wide errorMessage. Both paths remove
        // the id from favoriteMutationIds.
        viewModelScope.launch {
            runCatching {
                // choirId comes from the snapshot taken before the optimistic update.
                repository.setFavorite(assignmentId, nextFavorite, choirId)
            }.onSuccess { confirmed ->
                _uiState.update { state ->
                    state.copy(
                        folders = state.folders.map { folder ->
                            folder.copy(obras = null, items = folder.works().map { w ->
                                if (w.assignmentId() == assignmentId) w.copy(is_favorite = confirmed) else w
                            })
                        },
                        withoutFolderItems = state.withoutFolderItems.map { w ->
                            if (w.assignmentId() == assignmentId) w.copy(is_favorite = confirmed) else w
                        },
                        favoriteMutationIds = state.favoriteMutationIds - assignmentId,
                    )
                }
            }.onFailure { error ->
                _uiState.update { state ->
                    state.copy(
                        favoriteMutationIds = state.favoriteMutationIds - assignmentId,
                        folders = state.folders.map { folder ->
                            folder.copy(obras = null, items = folder.works().map { w ->
                                if (w.assignmentId() == assignmentId) w.copy(is_favorite = !nextFavorite) else w
                            })
                        },
                        withoutFolderItems = state.withoutFolderItems.map { w ->
                            if (w.assignmentId() == assignmentId) w.copy(is_favorite = !nextFavorite) else w
                        },
                        errorMessage = ApiClient.parseApiMessageError(error)?.message ?: error.message?.takeIf { it.isNotBlank() },
                    )
                }
            }
        }
    }

    /* ── utilitaire privé ─────────────────────────────────────── */

    private fun findItem(state: LibraryUiState, assignmentId: Int): RepertoireItem? {
        // Folders are searched before unassigned items and the first match wins; the lazy
        // sequences stop at that first hit.
        return state.folders.asSequence().flatMap { it.works().asSequence() }
            .firstOrNull { it.assignmentId() == assignmentId }
            ?: state.withoutFolderItems.asSequence().firstOrNull { it.assignmentId() == assignmentId }
    }
}
