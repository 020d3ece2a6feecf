/*
 * Loads a profile photo into an ImageBitmap, and yields null when the URI is blank.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import com.quatetra.app.media.loadOrientedImageBitmap

internal fun loadProfileBitmap(
    normalizedPhotoUri: String,
    context: Context,
): ImageBitmap? {
    // Exceptions thrown while loading also become null.
    return runCatching {
        if (normalizedPhotoUri.isBlank()) {
            null
        } else {
            loadOrientedImageBitmap(
                context,
                normalizedPhotoUri,
            )
        }
    }.getOrNull()
}
