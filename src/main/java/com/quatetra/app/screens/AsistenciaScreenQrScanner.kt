package com.quatetra.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

/**
 * The scanner: the camera view with its frame, the event it registers for, and the torch, manual
 * code and help tools. A read or a typed code goes to onDetected.
 */
@Composable
internal fun AsistenciaQrScannerPanel(
    eventHeading: String,
    subtitle: String,
    onDetected: (String) -> Unit,
    onClose: () -> Unit,
) {
    BackHandler(onBack = onClose)
    val helpOpen = remember { mutableStateOf(false) }
    val manualOpen = remember { mutableStateOf(false) }
    val manualDraft = remember { mutableStateOf("") }
    val torchAvailable = remember { mutableStateOf(false) }
    val torchOn = remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF101014))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.qr_scan_back_cd),
                        tint = Color.White,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = eventHeading,
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(text = subtitle, color = Color.White.copy(alpha = 0.72f), style = MaterialTheme.typography.bodySmall)
                }
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                QrCameraPreview(
                    onDetected = onDetected,
                    torchOn = torchOn.value,
                    onTorchAvailabilityChanged = { torchAvailable.value = it },
                    modifier = Modifier.fillMaxSize(),
                )
                Box(
                    modifier = Modifier
                        .size(236.dp)
                        .border(3.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(28.dp)),
                )
                Text(
                    text = stringResource(R.string.qr_scan_align_hint),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                )
            }
            Text(
                text = stringResource(R.string.qr_scan_auto_hint),
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                ScannerTool(
                    icon = if (torchOn.value) Icons.Filled.FlashlightOn else Icons.Filled.FlashlightOff,
                    label = stringResource(R.string.qr_scan_tool_torch),
                    enabled = torchAvailable.value,
                    disabledDescription = stringResource(R.string.qr_scan_torch_unavailable_cd),
                    onClick = if (torchAvailable.value) ({ torchOn.value = !torchOn.value }) else AsistenciaScreenNoOp,
                )
                ScannerTool(
                    icon = Icons.Filled.Keyboard,
                    label = stringResource(R.string.qr_scan_tool_manual),
                    onClick = { manualOpen.value = true },
                )
                ScannerTool(
                    icon = Icons.AutoMirrored.Filled.HelpOutline,
                    label = stringResource(R.string.qr_scan_tool_help),
                    onClick = { helpOpen.value = true },
                )
            }
        }

        if (helpOpen.value) {
            val close = remember(helpOpen) { AsistenciaScreenQrHelpClose(helpOpen) }
            AlertDialog(
                onDismissRequest = close,
                confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_close)) } },
                title = { Text(stringResource(R.string.qr_scan_help_title)) },
                text = { Text(stringResource(R.string.qr_scan_help_body)) },
            )
        }

        if (manualOpen.value) {
            val cancel = remember(manualOpen, manualDraft) { AsistenciaScreenQrManualCancel(manualOpen, manualDraft) }
            val submit = remember(onDetected, manualDraft, manualOpen) {
                AsistenciaScreenQrManualSubmit(onDetected, manualDraft, manualOpen)
            }
            BackHandler(onBack = cancel)
            // Drawn over the scanner rather than in a dialog window, so the camera keeps running behind
            // it; a tap outside the card cancels, and the card itself takes its own taps.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(onClick = cancel),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier
                        .padding(24.dp)
                        .fillMaxWidth(),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(
                            text = stringResource(R.string.qr_scan_manual_title),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        OutlinedTextField(
                            value = manualDraft.value,
                            onValueChange = remember(manualDraft) { AsistenciaScreenQrManualDraftChange(manualDraft) },
                            placeholder = { Text(stringResource(R.string.qr_scan_manual_placeholder)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(modifier = Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = cancel) { Text(stringResource(R.string.common_cancel)) }
                            TextButton(onClick = submit) { Text(stringResource(R.string.qr_scan_manual_confirm)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ScannerTool(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    disabledDescription: String? = null,
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .then(
                if (!enabled && disabledDescription != null) {
                    Modifier.semantics { contentDescription = disabledDescription }
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, contentDescription = null, tint = if (enabled) Color.White else Color.White.copy(alpha = 0.4f))
        Text(
            text = label,
            color = if (enabled) Color.White else Color.White.copy(alpha = 0.5f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
