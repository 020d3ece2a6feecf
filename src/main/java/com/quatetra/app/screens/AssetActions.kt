/*
 * Hands a remote asset URL either to the system DownloadManager, which saves it in the public
 * Downloads folder and shows a completion notification, or to a share chooser as plain text. Both
 * entry points return at once on a blank URL. Both catch anything thrown and show a short toast
 * with the error message, or a fallback string when the message is null. sanitizeDownloadName
 * turns the suggested title into a file name that always has an extension.
 */
package com.quatetra.app.screens

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.widget.Toast
import com.quatetra.app.R

/**
 * Builds the request and enqueues it, then shows a toast. The toast only means the request was
 * queued, not that the file arrived.
 */
fun downloadAsset(context: Context, assetUrl: String, suggestedName: String) {
    if (assetUrl.isBlank()) return
    runCatching {
        // This lowercased copy only chooses the MIME type; the original URL is still what gets
        // fetched. The checks are substring tests made in order, so "/a.pdf?v=b.xml" is labelled
        // application/pdf.
        val normalizedUrl = assetUrl.lowercase()
        val request = DownloadManager.Request(Uri.parse(assetUrl)).apply {
            setTitle(suggestedName)
            setDescription(context.getString(R.string.repertoire_download_description))
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            setMimeType(
                when {
                    normalizedUrl.contains(".pdf") -> "application/pdf"
                    normalizedUrl.contains(".musicxml") -> "application/vnd.recordare.musicxml+xml"
                    normalizedUrl.contains(".xml") -> "application/xml"
                    else -> "application/octet-stream"
                },
            )
            // The folder is fixed; only the sanitized name varies. Path separators in the title
            // end up as underscores, so they cannot leave the folder.
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                sanitizeDownloadName(suggestedName, assetUrl),
            )
            // Forward the web session cookies so protected assets can be fetched.
            CookieManager.getInstance().getCookie(assetUrl)?.takeIf(String::isNotBlank)?.let { cookie ->
                addRequestHeader("Cookie", cookie)
            }
        }
        // Anything thrown here, or while the request is built, is caught by onFailure below.
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
        Toast.makeText(
            context,
            context.getString(R.string.repertoire_download_started),
            Toast.LENGTH_SHORT,
        ).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            error.message ?: context.getString(R.string.repertoire_download_error),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/**
 * Shares only the URL text, with the title as the subject. The chooser also gets
 * FLAG_ACTIVITY_NEW_TASK, so a context that is not an Activity can start it.
 */
fun shareAsset(context: Context, title: String, assetUrl: String) {
    if (assetUrl.isBlank()) return
    runCatching {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, assetUrl)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(
            Intent.createChooser(shareIntent, context.getString(R.string.repertoire_share_chooser))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { error ->
        Toast.makeText(
            context,
            error.message ?: context.getString(R.string.repertoire_share_error),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

/**
 * A blank name falls back to the URL's last path segment, then to "material". Every character
 * other than letters, digits, dot, underscore and hyphen becomes "_". Example: "Ave Maria" with
 * ".../score.pdf" gives "Ave_Maria.pdf".
 */
private fun sanitizeDownloadName(suggestedName: String, assetUrl: String): String {
    val fileName = suggestedName.trim().ifBlank {
        Uri.parse(assetUrl).lastPathSegment ?: "material"
    }.replace(Regex("[^A-Za-z0-9._-]"), "_")
    // Any non-empty text after the last dot counts as an extension, so "Op.2" is returned
    // unchanged.
    if (fileName.substringAfterLast('.', "").isNotBlank()) return fileName

    // No extension in the name: take it from the URL path, else guess from the URL.
    val inferredExtension = Uri.parse(assetUrl).lastPathSegment
        ?.substringAfterLast('.', "")
        ?.takeIf(String::isNotBlank)
        ?: if (assetUrl.lowercase().contains(".pdf")) "pdf" else "bin"
    // If the URL's last segment has no dot, the extension is "bin" unless ".pdf" appears anywhere
    // in the URL.
    return "${fileName}.${inferredExtension}"
}
