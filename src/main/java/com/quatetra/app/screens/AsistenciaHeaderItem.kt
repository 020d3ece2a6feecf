/*
 * Renders the attendance list's section header, picking the title, subtitle and status label from
 * two mode flags and the active choir name.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.ui.components.SectionHeader

internal class AsistenciaHeaderItem(
    private val activeChoirName: String,
    private val directScanMode: Boolean,
    private val personalAttendanceHub: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader(
            title = when {
                directScanMode -> "Escanear QR"
                personalAttendanceHub -> stringResource(R.string.attendance_header_my_title)
                else -> stringResource(R.string.attendance_header_manage_title)
            },
            subtitle = when {
                directScanMode -> "Escaneando para: $activeChoirName"
                // Only the personal hub subtitle passes the choir name into a string resource; the
                // manage subtitle takes no argument.
                personalAttendanceHub -> stringResource(R.string.attendance_header_my_subtitle, activeChoirName)
                else -> stringResource(R.string.attendance_header_manage_subtitle)
            },
            statusLabel = if (directScanMode) "Check-in" else "Asistencia"
        )
    }
}
