/*
 * Opens the bound content picker for any image MIME type; the chosen Uri goes to the launcher's
 * own callback.
 */
package com.quatetra.app.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickPhotoAction(
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        photoPicker.launch("image/*")
    }
}
