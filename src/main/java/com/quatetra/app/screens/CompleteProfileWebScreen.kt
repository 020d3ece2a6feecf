package com.quatetra.app.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AppUrlResolver

/** The app's web page where the server asks for the profile data it still needs. */
internal const val COMPLETE_PROFILE_PAGE = "pages/complete-profile.php"

/**
 * The CompleteProfile gate: the app's profile page in a WebView, signed in through the session
 * cookies. The user fills it in and continues (onDone); a page that fails to load offers a retry,
 * which reloads it and re-reads the workspace (onRetry).
 */
@Composable
fun CompleteProfileWebScreen(
    onDone: () -> Unit,
    onRetry: () -> Unit,
) {
    AppPageWebView(
        url = AppUrlResolver.buildAppUrl(COMPLETE_PROFILE_PAGE),
        actionLabel = stringResource(R.string.choirs_continue),
        onAction = onDone,
        onRetry = onRetry,
    )
}

/**
 * One of the app's own pages in a WebView, under an action bar. The session cookies are copied to
 * the WebView before the page loads, so the page opens signed in.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun AppPageWebView(
    url: String,
    actionLabel: String,
    onAction: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val webView = remember { mutableStateOf<WebView?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    DisposableEffect(url) { WebViewDisposable(webView) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = AppPageWebViewClient(isLoading, loadError, context)
                        ApiClient.syncCookiesToWebView(url)
                        loadUrl(url)
                        webView.value = this
                    }
                },
            )
            if (isLoading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            loadError.value?.let { message ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = message,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    OutlinedButton(
                        onClick = {
                            webView.value?.let { view ->
                                ApiClient.syncCookiesToWebView(url)
                                view.loadUrl(url)
                            }
                            onRetry()
                        },
                    ) { Text(stringResource(R.string.common_retry)) }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}

/**
 * Tracks the page load: a main-frame failure or an HTTP error status shows the error instead of
 * the page; a new load clears it.
 */
private class AppPageWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val viewContext: Context,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        loadError.value = null
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            loadError.value = viewContext.getString(R.string.app_state_workspace_refresh_error)
            isLoading.value = false
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
            loadError.value = viewContext.getString(R.string.app_state_workspace_refresh_error)
            isLoading.value = false
        }
    }
}
