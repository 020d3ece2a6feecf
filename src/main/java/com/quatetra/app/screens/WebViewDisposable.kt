/*
 * Used as the cleanup result of a DisposableEffect to stop and destroy the held WebView.
 */
package com.quatetra.app.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposable(
    private val webView: MutableState<WebView?>
) : DisposableEffectResult {

    override fun dispose() {
        webView.value?.stopLoading()
        webView.value?.destroy()
        // Clearing the state means later code sees no WebView.
        webView.value = null
    }
}
