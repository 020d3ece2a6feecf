/*
 * Shows a square, circle-clipped preview of a photo with the caller's zoom and rotation applied at
 * draw time. When no bitmap is available, it shows a fallback message instead. The bitmap comes
 * from a State, so the preview updates when that state changes.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
internal fun PhotoAdjustPreview(
    cropScale: Float,
    rotationDegrees: Float,
    previewBitmap: State<ImageBitmap?>,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Reading value here subscribes this scope to the state, so a bitmap that finishes loading
        // later triggers a redraw.
        val bitmap = previewBitmap.value
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Vista previa de la foto",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .graphicsLayer {
                        scaleX = cropScale
                        scaleY = cropScale
                        rotationZ = rotationDegrees
                    },
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = "No se pudo cargar la imagen.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
