/*
 * Reports a WebView's loading progress and failures into two Compose states. A new page start
 * shows loading and clears any earlier error. Finishing hides loading. Main-frame failures set a
 * localized error message and also stop loading.
 */
package com.quatetra.app.screens

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.quatetra.app.R

class ScoreWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val viewContext: Context
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        loadError.value = null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Failures of subresources such as images or scripts are ignored. Only the main frame sets
        // an error.
        if (request?.isForMainFrame == true) {
            loadError.value = viewContext.getString(R.string.score_viewer_load_error)
            isLoading.value = false
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // A missing response counts as status 0 and is ignored. A 404 sets the error, while a 302
        // does not.
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
            loadError.value = viewContext.getString(R.string.score_viewer_load_error)
            isLoading.value = false
        }
    }
}
