/*
 * Applied when the user picks another choir, it clears actions, modules, menu and capabilities so
 * nothing from the old workspace survives, and drops navigation to Home with an empty back stack.
 * Plan and planStatus are kept, so without capabilities the old plan still decides agenda and
 * attendance visibility.
 */
package com.quatetra.app.state

import com.quatetra.app.navigation.AppDestination
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.screens.RepertorioSection

/**
 * Starts a choir switch. The UI goes to the Loading gate with the workspace refreshing and
 * pendingChoirId set to the target id.
 */
internal class SwitchChoirUpdate(
    private val targetChoir: Choir?,
    private val choirId: Int,
) : (AppUiState) -> AppUiState {
    override fun invoke(state: AppUiState): AppUiState {
        // A choir already in the list with a matching resolvedId wins over targetChoir; if neither
        // exists, activeChoir is null and permissions fall back to defaults.
        val selectedChoir = state.choirs.find { it.resolvedId() == choirId } ?: targetChoir
        // The list goes through normalizeChoirList only when a choir was found; isLoading stays
        // false because isWorkspaceRefreshing marks this wait.
        return state.copy(
            choirs = selectedChoir?.let { normalizeChoirList(state.choirs, choirId, it) } ?: state.choirs,
            activeChoirId = choirId,
            activeChoir = selectedChoir,
            permissions = selectedChoir?.permissions ?: ChoirPermissions(),
            actions = WorkspaceActions(),
            modules = WorkspaceModules(),
            menu = emptyList(),
            openedEventQrId = null,
            capabilities = null,
            gate = AppGate.Loading,
            selectedDestination = AppDestination.Home,
            navigationBackStack = emptyList(),
            centralNavAttendanceEventId = null,
            repertorioSection = RepertorioSection.PARTITURAS,
            isLoading = false,
            isWorkspaceRefreshing = true,
            pendingChoirId = choirId,
            errorMessage = null,
            focusedAttendanceEventId = null,
        )
    }
}
