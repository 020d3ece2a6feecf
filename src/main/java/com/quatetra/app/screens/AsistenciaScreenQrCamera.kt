// Stand-in for the camera QR scanner: the camera is a device and no camera or barcode library is
// in the app, so QrCameraPreview draws a plain dark viewfinder and hands onDetected each payload
// put in front of it with QrCameraStandIn.show (tests, through stubs/.../StubQrCamera.kt), or,
// once when it opens, the value of the system property quatetra.scanner.payload. It has no torch.
package com.quatetra.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull

object QrCameraStandIn {
    const val PAYLOAD_PROPERTY = "quatetra.scanner.payload"

    internal val shown = MutableStateFlow<String?>(null)

    /** Puts a QR with this payload in front of the camera; the next open scanner reads it once. */
    fun show(payload: String) {
        shown.value = payload
    }
}

@Composable
internal fun QrCameraPreview(
    onDetected: (String) -> Unit,
    torchOn: Boolean,
    onTorchAvailabilityChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val detect by rememberUpdatedState(onDetected)
    LaunchedEffect(Unit) {
        onTorchAvailabilityChanged(false)
        System.getProperty(QrCameraStandIn.PAYLOAD_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }?.let(detect)
        QrCameraStandIn.shown.filterNotNull().collect { payload ->
            QrCameraStandIn.shown.value = null
            detect(payload)
        }
    }
    // Without a torch, torchOn changes nothing.
    Box(modifier = modifier.background(if (torchOn) Color(0xFF2A2A30) else Color(0xFF0E0E12)))
}
