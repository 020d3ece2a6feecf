/*
 * Invoked as a plain click callback, this marks the photo for removal by writing into state
 * holders owned by the caller. It resets the crop scale to 1, so a photo picked afterwards starts
 * unzoomed.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class RemovePhotoAction(
    private val selectedPhotoUri: MutableState<String>,
    private val pendingRemovePhoto: MutableState<Boolean>,
    private val photoCropScale: MutableState<Float>,
    private val saveStatus: MutableState<String?>,
    private val saveError: MutableState<String?>
) : () -> Unit {
    /**
     * Drops the pending selection and flags the photo for removal. Stale save messages are cleared
     * so they don't describe this edit.
     */
    override fun invoke() {
        selectedPhotoUri.value = ""
        pendingRemovePhoto.value = true
        photoCropScale.value = 1f
        saveStatus.value = null
        saveError.value = null
    }
}
