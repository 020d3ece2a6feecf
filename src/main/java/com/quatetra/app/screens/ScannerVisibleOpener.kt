/*
 * Callback that sets the shared scanner visibility state to true; repeated calls leave it true.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class ScannerVisibleOpener(
    private val scannerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scannerVisible.value = true
    }
}
