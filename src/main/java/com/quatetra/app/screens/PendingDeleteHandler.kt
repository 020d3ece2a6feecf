/*
 * Stores the annotation chosen for deletion in nullable shared state; this handler only sets a
 * target and never clears it back to null.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class PendingDeleteHandler(
    private val pendingAnnotationDelete: MutableState<PendingAnnotationDelete?>
) : (PendingAnnotationDelete) -> Unit {
    override fun invoke(deleteTarget: PendingAnnotationDelete) {
        pendingAnnotationDelete.value = deleteTarget
    }
}
