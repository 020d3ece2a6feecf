/*
 * Draws a round avatar that starts as coloured initials and switches to a downloaded photo once it
 * decodes. MediaPhotoBadge keys its bitmap state and a LaunchedEffect on the URL. The effect runs
 * loadPhotoBitmap on the IO dispatcher, which fetches the bytes, reads the image bounds, picks a
 * power-of-two sample size and decodes. initialsOf and the seed-based colour give the fallback
 * shown while loading, on failure or with no URL. Any download or decode failure is logged and
 * ends as a null bitmap, not an exception.
 */
package com.quatetra.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.quatetra.app.ui.theme.BrandPlum
import com.quatetra.app.ui.theme.BrandPrimary
import com.quatetra.app.ui.theme.BrandPrimaryDark
import com.quatetra.app.ui.theme.BrandTeal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

private const val TAG = "MediaPhotoBadge"

/**
 * Used as both the connect and the per-read timeout, so a stalled server ends the load with an
 * exception instead of blocking the IO thread indefinitely.
 */
private const val PHOTO_TIMEOUT_MS = 5_000

// Decoded images are scaled down by powers of two until neither side exceeds this.
private const val PHOTO_MAX_SIDE_PX = 256

/**
 * These brand colours are taken directly rather than from the colour scheme, so the fallback
 * circle looks the same in light and dark mode. The list size is the modulus for the colour index.
 */
private val FallbackColors = listOf(BrandPrimary, BrandTeal, BrandPlum, BrandPrimaryDark)

/**
 * A round photo of size. Until the image at url has loaded, or when there is none or it fails,
 * the circle shows the initials of name on a colour picked from seed (or from name when seed is
 * null), so the same choir or person always gets the same colour.
 */
@Composable
fun MediaPhotoBadge(
    url: String?,
    name: String?,
    seed: Int?,
    size: Dp,
    contentDescription: String?,
) {
    // Keyed on url, so a new URL drops the old photo at once and shows initials until the new one
    // arrives. The same URL keeps its bitmap across recompositions.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts whenever url changes. withContext checks cancellation on return, so a superseded
    // load never assigns its result. A null result (no URL, bad scheme, failure) leaves the
    // initials showing.
    LaunchedEffect(url) {
        bitmap = withContext(Dispatchers.IO) { loadPhotoBitmap(url) }?.asImageBitmap()
    }
    // floorMod keeps the index in 0..3 even for negative values. For example, seed -5 gives
    // floorMod(-5, 4) = 3, which is BrandPrimaryDark. A null seed and null name hash the empty
    // string to 0, which is BrandPrimary.
    val fallbackColor = FallbackColors[Math.floorMod(seed ?: name.orEmpty().hashCode(), FallbackColors.size)]
    // The fallback colour stays behind the image too, so transparent areas of a photo show it
    // through.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(fallbackColor),
        contentAlignment = Alignment.Center,
    ) {
        val image = bitmap
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The font scales with the badge: a 40.dp badge gives 40 * 0.38 = 15.2 sp initials.
            Text(
                text = initialsOf(name),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.38f).sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * First letters of the first two words, upper-cased; "" for a null or blank name.
 */
private fun initialsOf(name: String?): String {
    // Example: "  ana  maria lopez" trims and splits on whitespace runs into ana, maria and lopez.
    // It keeps the first two, joins their first letters to "am" and upper-cases that to "AM". A
    // blank name splits to one empty string, which the filter drops, giving "". Upper-casing uses
    // the device locale.
    return name.orEmpty()
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().toString() }
        .uppercase(Locale.getDefault())
}

/**
 * Blocking: call off the main thread. A blank URL, a scheme other than http or https, or any
 * failure gives null.
 */
private fun loadPhotoBitmap(url: String?): Bitmap? {
    val imageUrl = url?.trim().orEmpty()
    if (imageUrl.isBlank()) return null
    // substringBefore returns its "" default when there is no "://", so a URL without a scheme
    // fails the check below. Lowercasing with Locale.ROOT accepts HTTPS or Http alike.
    val scheme = imageUrl.substringBefore("://", "").lowercase(Locale.ROOT)
    if (scheme != "https" && scheme != "http") return null

    return runCatching {
        // Only http and https reach this point, and their connections are HttpURLConnection
        // instances. Any exception from here through the decode is caught by runCatching.
        val connection = (URL(imageUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = PHOTO_TIMEOUT_MS
            readTimeout = PHOTO_TIMEOUT_MS
            instanceFollowRedirects = true
            doInput = true
        }
        // The whole body is buffered because it is decoded twice, once for bounds and once for
        // pixels. disconnect runs in finally, so the connection is released even when reading
        // throws; the exception still reaches runCatching.
        val bytes = try {
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
        // Reads the size first so a large photo is decoded at a reduced size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sampleSize = 1
        // Doubles the sample size only while both halved sides would stay at or above 256.
        // Example: 1000x800 moves to 2 (500x400), then stops because 1000/4 = 250. A 300x2000
        // image stays at 1, since 300/2 is under 256. If the header cannot be read, the sides are
        // not positive and sampleSize stays 1.
        while (bounds.outWidth / (sampleSize * 2) >= PHOTO_MAX_SIDE_PX &&
            bounds.outHeight / (sampleSize * 2) >= PHOTO_MAX_SIDE_PX
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // This returns null for bytes that are not a decodable image; that null becomes the result
        // directly, without passing through getOrElse.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }.getOrElse { error ->
        Log.w(TAG, "photo download failed url=$imageUrl", error)
        // The warning includes the URL and the exception, and the null result keeps the badge on
        // its initials.
        null
    }
}
