/*
 * Hides the about dialog by writing false to its shared visibility state.
 */
package com.quatetra.app.navigation

import androidx.compose.runtime.MutableState

internal class MoreAboutDismissAction(
    private val showAboutQuatetraDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAboutQuatetraDialog.value = false
    }
}
