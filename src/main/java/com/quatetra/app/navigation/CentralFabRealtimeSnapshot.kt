/*
 * Bundles attendance, agenda cue, notification and dynamic cue state into one immutable value;
 * with every default, no attendance event is active, no cues are set and the unread count is zero.
 */
package com.quatetra.app.navigation

import androidx.compose.ui.graphics.Color

/**
 * agendaCueIsRehearsal defaults to true even while hasAgendaCue defaults to false.
 */
internal data class CentralFabRealtimeSnapshot(
    val activeAttendanceEventId: Int? = null,
    val activeAttendanceAccentColor: Color? = null,
    val hasAgendaCue: Boolean = false,
    val agendaCueIsRehearsal: Boolean = true,
    val agendaCueAccentColor: Color? = null,
    val hasUnreadNotifications: Boolean = false,
    val dynamicCue: CentralDynamicCue = CentralDynamicCue.None,
    val dynamicCueNotificationId: Int? = null,
    val unreadNotificationCount: Int = 0
)
