/*
 * Extension that stores or removes the cached workspace snapshot through sessionManager,
 * suspending until the chosen call returns.
 */
package com.quatetra.app.state

import com.quatetra.app.session.WorkspaceSnapshotCache

/**
 * A null snapshot clears the stored one instead of leaving it in place.
 */
internal suspend fun AppStateViewModel.writeWorkspaceSnapshot(snapshot: WorkspaceSnapshotCache?) {
    if (snapshot == null) sessionManager.clearWorkspaceSnapshot()
    else sessionManager.saveWorkspaceSnapshot(snapshot)
}
