/*
 * Reducer that removes a choir whose membership has ended.
 */
package com.quatetra.app.state

/**
 * The server has said that the user is no longer in the choir (a leave, a lost membership): it
 * leaves the list, and the active choir is cleared when it is that one, so that the next
 * resolution cannot merge it back from the state.
 */
internal class ChoirMembershipEndedUpdate(
    private val choirId: Int,
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // Matches either the stored id or the choir object's resolved id, so a mismatched pair is
        // still cleared. For example, activeChoirId 0 with activeChoir resolving to 7 and a
        // choirId of 7 gives wasActive true.
        val wasActive = state.activeChoirId == choirId || state.activeChoir?.resolvedId() == choirId
        return state.copy(
            choirs = state.choirs.filterNot { it.resolvedId() == choirId },
            activeChoirId = if (wasActive) 0 else state.activeChoirId,
            activeChoir = if (wasActive) null else state.activeChoir,
        )
    }
}
