/*
 * Renders an event's detail actions as a two-column flow, showing each button only when its
 * permission flag is true. Buttons call back with the stored eventId. The class holds no state of
 * its own, so the caller supplies the flags and callbacks for each event.
 */
package com.quatetra.app.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AgendaEventDetailContent(
    private val canEditEvent: Boolean,
    private val onEditEvent: () -> Unit,
    private val canManageAttendance: Boolean,
    private val onOpenEventQr: (Int) -> Unit,
    private val eventId: Int,
    private val onOpenAttendance: (Int) -> Unit,
    private val canScanAttendance: Boolean,
    private val allowScan: Boolean
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // At most two buttons share a row, and weight(1f) splits that row evenly between them.
        // With three buttons, the third takes a row to itself.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            maxItemsInEachRow = 2
        ) {
            if (canEditEvent) {
                AgendaActionButton(
                    icon = Icons.Filled.DateRange,
                    label = "Editar",
                    modifier = Modifier.weight(1f),
                    onClick = onEditEvent
                )
            }
            // QR and Asistencia appear together, so managing attendance adds two buttons at once.
            if (canManageAttendance) {
                AgendaActionButton(
                    icon = Icons.Filled.QrCode2,
                    label = "QR",
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenEventQr(eventId) }
                )
                AgendaActionButton(
                    icon = Icons.AutoMirrored.Filled.OpenInNew,
                    label = "Asistencia",
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenAttendance(eventId) }
                )
            }
            // The scan button still shows when allowScan is false, but it is disabled and labelled
            // QR cerrado. It is highlighted only when the manage buttons are also shown.
            if (canScanAttendance) {
                AgendaActionButton(
                    icon = Icons.Filled.QrCode2,
                    label = if (allowScan) "Escanear QR" else "QR cerrado",
                    modifier = Modifier.weight(1f),
                    enabled = allowScan,
                    highlighted = canManageAttendance,
                    onClick = { onOpenAttendance(eventId) }
                )
            }
        }
    }
}
