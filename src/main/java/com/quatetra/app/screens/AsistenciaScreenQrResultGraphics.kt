/*
 * Sets the graphics-layer transform for the QR result icon. On success it scales both axes by
 * iconScale, an error that is not a caution tilts it by errorTilt, and a caution leaves it
 * unchanged.
 */
package com.quatetra.app.screens

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class AsistenciaScreenQrResultGraphics(
    private val isSuccess: Boolean,
    private val iconScale: Float,
    private val isCaution: Boolean,
    private val errorTilt: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = if (isSuccess) iconScale else 1f
        graphicsLayer.scaleY = if (isSuccess) iconScale else 1f
        graphicsLayer.rotationZ = if (!isSuccess && !isCaution) errorTilt else 0f
    }
}
