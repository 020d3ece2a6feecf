/*
 * Adapts the photo picker launcher into a no-argument callback that asks for any image type.
 */
package com.quatetra.app.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickChoirPhotoAction(
    private val choirPhotoPicker: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        choirPhotoPicker.launch("image/*")
    }
}
