/*
 * Wraps attendeeStableKey as an (AttendanceRecord) -> Any function object.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.AttendanceRecord

internal object AttendeeStableKeySelector : (AttendanceRecord) -> Any {
    override fun invoke(row: AttendanceRecord): Any = attendeeStableKey(row)
}
