/*
 * Shows the QR image of an attendance event inside a fixed 240 dp box. The composable turns the
 * response into a trimmed URL and keys its image and failure state to that URL. It then starts an
 * effect that runs the blocking download on the IO dispatcher. When the download returns, exactly
 * one of the two values is set, and the box picks the image, the text or the spinner from them.
 * loadQrBitmap never throws: every error becomes null plus a warning in the log.
 */
package com.quatetra.app.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quatetra.app.network.AttendanceQrGenerateResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

private const val QR_IMAGE_TAG = "QrImageContent"
/**
 * Used for both the connect and the read timeout, so each wait gives up after this many
 * milliseconds and the failure text appears.
 */
private const val QR_IMAGE_TIMEOUT_MS = 8_000

/**
 * The event's QR as the server renders it (qr_image_url), drawn without smoothing so its modules
 * stay sharp; a spinner while it loads and a short text if it cannot be loaded.
 */
@Composable
internal fun QrImageContent(response: AttendanceQrGenerateResponse?) {
    // A null response, null URL or whitespace-only URL becomes an empty string, which loadQrBitmap
    // rejects at once. The box then ends on the failure text instead of spinning.
    val url = response?.qr_image_url?.trim().orEmpty()
    // Both values are keyed by url, so a new URL resets them and the spinner shows again until the
    // new load ends.
    var image by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    // A change of url cancels this effect and starts a new one for the new address.
    LaunchedEffect(url) {
        val bitmap = withContext(Dispatchers.IO) { loadQrBitmap(url) }
        image = bitmap?.asImageBitmap()
        // Both values are written together, so after a load either image is set or failed is true,
        // never both.
        failed = bitmap == null
    }
    Box(
        modifier = Modifier
            .padding(16.dp)
            .size(240.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local so the null check smart-casts; the delegated state property cannot
        // be smart-cast.
        val loaded = image
        when {
            loaded != null -> Image(
                bitmap = loaded,
                contentDescription = "Código QR de ${response?.event?.displayTitle() ?: "asistencia"}",
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
                modifier = Modifier.fillMaxSize(),
            )
            failed -> Text(
                text = "No pudimos cargar la imagen del QR.",
                color = Color.DarkGray,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            else -> CircularProgressIndicator()
        }
    }
}

/** Blocking: call off the main thread. Null for a blank URL or any failure. */
private fun loadQrBitmap(url: String): Bitmap? {
    if (url.isBlank()) return null
    return runCatching {
        // The cast to HttpURLConnection throws for a non-HTTP scheme, and that exception is caught
        // below like any other failure.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = QR_IMAGE_TIMEOUT_MS
            readTimeout = QR_IMAGE_TIMEOUT_MS
            doInput = true
        }
        // disconnect runs in finally, so the connection is released even when reading throws.
        val bytes = try {
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
        // decodeByteArray returns null for bytes that are not a decodable image, so the caller
        // treats that case like a network failure.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrElse { error ->
        Log.w(QR_IMAGE_TAG, "qr image download failed url=$url", error)
        null
    }
}
