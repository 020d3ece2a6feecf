/*
 * An action that sets scannerVisible to true; repeated calls leave it true.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ShowScannerAction(
    private val scannerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scannerVisible.value = true
    }
}
