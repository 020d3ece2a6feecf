/*
 * Holds the prepared text lines and highlight flag for one QR scan summary.
 */
package com.quatetra.app.screens

internal data class QrScanUiSummary(
    val title: String,
    val subtitle: String?,
    val dateLine: String,
    val timeLine: String,
    val statusLabel: String?,
    val statusHighlight: Boolean,
)
