// Stand-in for holding an event's QR code in front of the phone's camera (the camera is a device):
// it reads what the event's QR shows, the check-in link with the token of the event's attendance
// QR as api/attendance/qr-generate.php issues it, and shows it to the app's camera stand-in
// (QrCameraPreview in src/main/.../screens/AsistenciaScreenQrCamera.kt), whose open scanner hands
// it to onDetected.
package com.quatetra.stub.scanner

import com.quatetra.app.screens.QrCameraStandIn
import com.quatetra.stub.backend.BackendStub
import com.quatetra.stub.backend.attendanceQrPayload

object StubQrCamera {
    /** Points the camera at the QR of [eventId] as the backend stand-in shows it. */
    fun showEventQr(stub: BackendStub, eventId: Int) = show(stub.attendanceQrPayload(eventId))

    /** Points the camera at a QR holding [payload]. */
    fun show(payload: String) = QrCameraStandIn.show(payload)
}
