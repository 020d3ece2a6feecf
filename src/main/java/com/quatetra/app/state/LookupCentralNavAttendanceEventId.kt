/*
 * Passes the snapshot's active choir id and canSurface unchanged to
 * fetchCentralNavAttendanceEventId.
 */
package com.quatetra.app.state

import com.quatetra.app.screens.fetchCentralNavAttendanceEventId

internal suspend fun lookupCentralNavAttendanceEventId(snapshot: AppUiState, canSurface: Boolean): Int? =
    fetchCentralNavAttendanceEventId(snapshot.activeChoirId, canSurface)
