/*
 * Holds an immutable record of the last known workspace context, stamped with its build time, so
 * callers can check whether it can be rendered and whether it is still recent.
 */
package com.quatetra.app.session

import com.quatetra.app.network.Choir
import com.quatetra.app.network.ChoirPermissions
import com.quatetra.app.network.WorkspaceActions
import com.quatetra.app.network.WorkspaceMenuItem
import com.quatetra.app.network.WorkspaceModules
import com.quatetra.app.network.WorkspacePlan

/**
 * Last known workspace context.
 */
data class WorkspaceSnapshotCache(
    val choirs: List<Choir> = emptyList(),
    val activeChoirId: Int = 0,
    val activeChoir: Choir? = null,
    val modules: WorkspaceModules = WorkspaceModules(),
    val actions: WorkspaceActions = WorkspaceActions(),
    val permissions: ChoirPermissions = ChoirPermissions(),
    val menu: List<WorkspaceMenuItem> = emptyList(),
    val planStatus: String? = null,
    val plan: WorkspacePlan? = null,
    val savedAt: Long = System.currentTimeMillis(),
) {
    /**
     * True if the stored id, the active choir's id or any listed choir's id is positive; a
     * snapshot of defaults gives false.
     */
    fun hasRenderableContext(): Boolean =
        activeChoirId > 0 ||
            (activeChoir?.resolvedId() ?: 0) > 0 ||
            choirs.any { it.resolvedId() > 0 }

    /**
     * Age counts from savedAt, so with the default limit a snapshot saved 16 minutes ago is stale.
     */
    fun isFresh(maxAgeMs: Long = MAX_AGE_MS): Boolean =
        System.currentTimeMillis() - savedAt <= maxAgeMs

    companion object {
        /** Default maximum age (15 minutes) for a snapshot to count as fresh. */
        const val MAX_AGE_MS: Long = 15 * 60 * 1000L
    }
}
