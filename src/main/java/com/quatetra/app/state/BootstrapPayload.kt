package com.quatetra.app.state

import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceMenuItem
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.network.WorkspacePlan

/**
 * Internal to the state layer. choirsCount sits apart from choirs.size,
 * and backendActiveChoirId apart from resolution.activeChoirId; nothing here keeps them equal.
 */
internal data class BootstrapPayload(
    val userId: Int,
    val userName: String,
    val userEmail: String,
    val userPhotoUri: String,
    val userRole: String,
    val choirs: List<Choir>,
    val choirsCount: Int,
    val backendActiveChoirId: Int,
    val activeChoir: Choir?,
    val permissions: ChoirPermissions,
    val actions: WorkspaceActions,
    val modules: WorkspaceModules,
    val menu: List<WorkspaceMenuItem>,
    val planStatus: String,
    val plan: WorkspacePlan?,
    val capabilities: CapabilityData?,
    val resolution: WorkspaceResolution
)
