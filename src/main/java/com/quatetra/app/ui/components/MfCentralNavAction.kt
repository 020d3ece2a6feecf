/*
 * Closed set of navigation targets: agenda and attendance carry lock state, optional accent colour
 * and flags, while repertoire and notifications are singletons.
 */
package com.quatetra.app.ui.components

import androidx.compose.ui.graphics.Color

sealed class MfCentralNavAction {
    data class ToAgenda(val isLocked: Boolean, val isRehearsal: Boolean = true, val accentColor: Color? = null) : MfCentralNavAction()
    data class ToAttendance(val eventId: Int?, val isLocked: Boolean, val directScan: Boolean = false, val accentColor: Color? = null) : MfCentralNavAction()
    object ToRepertoire : MfCentralNavAction()
    object ToNotifications : MfCentralNavAction()
}
