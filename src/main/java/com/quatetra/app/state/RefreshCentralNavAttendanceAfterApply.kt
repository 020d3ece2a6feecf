/*
 * Extension that gives the post-apply refresh a named step on AppStateViewModel.
 */
package com.quatetra.app.state

/**
 * Does nothing except reload the central nav attendance event, suspending while it runs.
 */
internal suspend fun AppStateViewModel.refreshCentralNavAttendanceAfterApply() {
    refreshCentralNavAttendanceEvent()
}
