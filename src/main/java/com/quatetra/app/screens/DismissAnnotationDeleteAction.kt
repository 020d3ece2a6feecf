/*
 * Cancels a pending annotation delete by clearing its target, leaving the annotations untouched.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class DismissAnnotationDeleteAction(
    private val pendingAnnotationDelete: MutableState<PendingAnnotationDelete?>,
) : () -> Unit {
    override fun invoke() {
        pendingAnnotationDelete.value = null
    }
}
