/*
 * Reads the workspace snapshot from the session manager, returning null if reading throws.
 */
package com.quatetra.app.state

import com.quatetra.app.session.WorkspaceSnapshotCache

internal suspend fun AppStateViewModel.readWorkspaceSnapshot(): WorkspaceSnapshotCache? {
    return runCatching { sessionManager.getWorkspaceSnapshot() }.getOrNull()
}
