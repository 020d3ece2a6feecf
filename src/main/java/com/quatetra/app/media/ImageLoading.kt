/*
 * Reads a photo from a content, file or plain-path location, decodes it downsampled and turned
 * upright, and either returns it as a bitmap or redraws it into a square JPEG for upload.
 * loadOrientedImageBitmap and renderAdjustedPhotoJpeg both go through loadOrientedBitmap, which
 * opens the source three times: once for the size, once for the pixels and once for the EXIF
 * orientation.
 */
package com.quatetra.app.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

// Decoded images are scaled down by powers of two until neither side exceeds this.
private const val DECODE_MAX_SIDE_PX = 2048

// Side of the square JPEG that an adjusted photo is uploaded as.
private const val UPLOAD_SIDE_PX = 1024

/**
 * JPEG quality on Bitmap.compress's 0–100 scale for the uploaded square.
 */
private const val UPLOAD_JPEG_QUALITY = 88

/**
 * The image at [uri] (content://, file:// or a plain path), turned upright by its EXIF orientation
 * and decoded at most [DECODE_MAX_SIDE_PX] on its longer side; null when it cannot be read.
 */
fun loadOrientedImageBitmap(context: Context, uri: String): ImageBitmap? =
    loadOrientedBitmap(context, uri)?.asImageBitmap()

/**
 * As [loadOrientedImageBitmap], as an android Bitmap.
 */
fun loadOrientedBitmap(context: Context, uri: String, maxSidePx: Int = DECODE_MAX_SIDE_PX): Bitmap? {
    if (uri.isBlank()) return null
    val parsed = Uri.parse(uri.trim()).let { if (it.scheme.isNullOrBlank()) Uri.fromFile(java.io.File(uri.trim())) else it }
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds the decode answers null and only fills in the size.
    val stream = resolver.openInputStream(parsed) ?: return null
    // Each decode consumes its stream, so the size pass, the pixel pass and the EXIF read each
    // open a fresh one.
    stream.use { BitmapFactory.decodeStream(it, null, bounds) }
    // A stream that is not a decodable image leaves no positive size and ends here with null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // Example with the default limit 2048: a 4000×3000 photo gives 4000/1 = 4000 > 2048, so
    // sampleSize becomes 2; 4000/2 = 2000 fits, so it decodes at about 2000×1500.
    while (max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSidePx) sampleSize *= 2
    val decoded = resolver.openInputStream(parsed)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    } ?: return null
    // A missing or unreadable EXIF block counts as "already upright".
    val orientation = runCatching {
        resolver.openInputStream(parsed)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val matrix = Matrix()
    // Rotations by 90 or 270 degrees swap width and height in the result, and transpose and
    // transverse are a rotation followed by a horizontal mirror. Normal and unknown values return
    // the decoded bitmap with no copy.
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { postRotate(90f); postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { postRotate(270f); postScale(-1f, 1f) }
        else -> return decoded
    }
    // createBitmap sizes the output to the transformed bounds, so the mirror and rotation need no
    // extra translation to land inside it; the filter flag smooths the resampling.
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
}

/**
 * The photo at [uri] as the adjust preview shows it, ready for a multipart upload: centre-cropped
 * to a square, zoomed in by [cropScale] (1 = the whole square) and turned by [rotationDegrees]
 * about the centre, on white, as JPEG bytes of [sidePx] × [sidePx]. Null when it cannot be read.
 */
fun renderAdjustedPhotoJpeg(
    context: Context,
    uri: String,
    cropScale: Float,
    rotationDegrees: Float,
    sidePx: Int = UPLOAD_SIDE_PX,
): ByteArray? {
    val source = loadOrientedBitmap(context, uri) ?: return null
    val output = Bitmap.createBitmap(sidePx, sidePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    // The white fill shows wherever a turned image leaves the square's corners uncovered, for
    // example at 45 degrees with cropScale 1.
    canvas.drawColor(Color.WHITE)
    // The shorter side fills the square (ContentScale.Crop), then the user's zoom and turn apply.
    val fit = sidePx.toFloat() / min(source.width, source.height)
    // Order matters: the source centre goes to the origin so scaling and rotation happen about it,
    // then to the square's centre. Example: a 2048×1536 source into 1024 gives fit ≈ 0.667,
    // drawing about 1365×1024 with the sides cut off; cropScale 1.5 draws it at 2048×1536 and
    // shows only the middle.
    val matrix = Matrix().apply {
        postTranslate(-source.width / 2f, -source.height / 2f)
        // A cropScale below 1 is raised to 1, so the image never shrinks below filling the square.
        postScale(fit * cropScale.coerceAtLeast(1f), fit * cropScale.coerceAtLeast(1f))
        postRotate(rotationDegrees)
        postTranslate(sidePx / 2f, sidePx / 2f)
    }
    canvas.drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    return ByteArrayOutputStream().use { out ->
        output.compress(Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, out)
        out.toByteArray()
    }
}
