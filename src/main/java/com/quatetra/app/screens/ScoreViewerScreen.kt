/*
 * Opens a score full screen. It loads the score's detail, picks what to show from the requested
 * mode and that detail, then shows the mixer, a web viewer, a coming-soon card or the native PDF
 * viewer. ScoreViewerScreen handles loading and retry. ScorePdfViewer keeps the PDF state (pages,
 * annotations, tool, zoom and pending dialogs) in MutableState holders, and passes the holders
 * themselves to small action objects, the toolbar, the page bar and ScoreViewerDialogs, so all of
 * them change the same values. Each branch installs its own back handler, and leaving the PDF
 * viewer with unsaved annotations goes through a confirmation dialog.
 */
package com.quatetra.app.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AppUrlResolver
import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.RepertoireOpenTarget
import com.quatetra.app.session.SessionManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException
import kotlin.math.roundToInt

/** What the viewer shows for a score: its PDF, the mixer, the web viewer or the coming-soon card. */
private enum class ScoreViewerContent { PDF, MIXER, WEB, UPCOMING }

/**
 * Picks by priority: DAW mode with a mix, then anything live-score or web, then the coming-soon
 * format, then a PDF, then a mix, else the coming-soon card. For example, a PDF score with tracks
 * opened in DAW mode shows the mixer, and in any other mode shows the PDF.
 */
private fun resolveViewerContent(mode: ScoreViewerMode, detail: RepertoireItem): ScoreViewerContent {
    val target = detail.openTargetEnum()
    // A PDF counts when it comes either from the score's files or from a non-blank viewer URL.
    val hasPdf = detail.primaryPdf() != null || !detail.viewer?.pdf_url.isNullOrBlank()
    return when {
        mode == ScoreViewerMode.DAW && detail.hasMix() -> ScoreViewerContent.MIXER
        mode == ScoreViewerMode.LIVE_SCORE || target == RepertoireOpenTarget.LIVE_SCORE || detail.shouldUseWebScoreViewer() ->
            ScoreViewerContent.WEB
        target == RepertoireOpenTarget.UPCOMING_FORMAT -> ScoreViewerContent.UPCOMING
        hasPdf -> ScoreViewerContent.PDF
        detail.hasMix() -> ScoreViewerContent.MIXER
        else -> ScoreViewerContent.UPCOMING
    }
}

/** The score's detail (scores/view.php) for the choir it is opened in. */
private suspend fun loadScoreDetail(context: android.content.Context, scoreId: Int, choirId: Int): RepertoireItem {
    // A non-positive choir id is sent as null instead of as the number.
    val response = ApiClient.apiService.getScoreResponse(scoreId, choirId.takeIf { it > 0 })
    if (!response.isSuccessful) {
        // A 404 gets its own not-found message. Other error statuses use the server's message when
        // it parses and is not blank, else the generic open error.
        if (response.code() == 404) throw IOException(viewerText(context, R.string.score_viewer_not_found))
        throw IOException(
            ApiClient.parseApiMessageError(HttpException(response))?.message?.takeIf { it.isNotBlank() }
                ?: viewerText(context, R.string.score_viewer_open_error)
        )
    }
    val body = response.body()
    // A successful response without an item still fails, using the body's message when there is
    // one.
    return body?.item() ?: throw IOException(body?.message ?: viewerText(context, R.string.score_viewer_not_found))
}

/**
 * The score viewer, full screen: the score's PDF with page navigation, zoom and annotations (and
 * the mini mixer when the score has tracks), or the mixer of its tracks.
 */
@Composable
fun ScoreViewerScreen(
    scoreId: Int,
    choirId: Int,
    mode: ScoreViewerMode,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Read once when the screen is first composed. This user id is passed to annotation loading
    // and saving.
    val annotationOwnerId = remember { SessionManager(context).getUserId() }
    // Both states are keyed on score and choir, so opening another score starts again from the
    // loading state.
    val detailState = remember(scoreId, choirId) { mutableStateOf<RepertoireItem?>(null) }
    val loadError = remember(scoreId, choirId) { mutableStateOf<String?>(null) }
    // Retry increments this value, and because it is an effect key, the load runs again.
    val reloadKey = remember { mutableIntStateOf(0) }
    LaunchedEffect(scoreId, choirId, reloadKey.intValue) {
        // An invalid id shows not found without sending a request.
        if (scoreId <= 0) {
            loadError.value = viewerText(context, R.string.score_viewer_not_found)
            return@LaunchedEffect
        }
        // Clearing the error first means a retry shows the spinner while loading, because the
        // detail is still null.
        loadError.value = null
        // Any failure, including an HTTP error thrown by the call, becomes the shown message, with
        // the generic open error when the exception has no message.
        runCatching { loadScoreDetail(context, scoreId, choirId) }
            .onSuccess { detailState.value = it }
            .onFailure { loadError.value = it.message ?: viewerText(context, R.string.score_viewer_open_error) }
    }

    val detail = detailState.value
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when {
            // The error screen shows only while no detail has loaded. Until then, no error means
            // the loading spinner.
            detail == null && loadError.value != null -> {
                BackHandler(onBack = onBack)
                ViewerMessage(
                    message = loadError.value.orEmpty(),
                    onBack = onBack,
                    onRetry = { reloadKey.intValue++ },
                )
            }
            detail == null -> {
                BackHandler(onBack = onBack)
                ViewerMessage(message = null, onBack = onBack, onRetry = null)
            }
            else -> {
                // Created once per detail and shared by whichever view is chosen below.
                val favorite = rememberViewerFavorite(detail)
                when (resolveViewerContent(mode, detail)) {
                    ScoreViewerContent.MIXER -> {
                        BackHandler(onBack = onBack)
                        // A cached mix with tracks is reused. Otherwise one is built from the
                        // detail and cached under the score id, and a null result shows the
                        // no-tracks message.
                        val meta = remember(detail) {
                            ScoreMixMemoryCache.get(scoreId)?.takeIf { it.tracks.isNotEmpty() }
                                ?: detail.toScoreMixMetaOrNull(context)?.also { ScoreMixMemoryCache.put(scoreId, it) }
                        }
                        val scope = rememberCoroutineScope()
                        if (meta == null) {
                            ViewerMessage(stringResource(R.string.score_viewer_mix_without_tracks), onBack, onRetry = null)
                        } else {
                            ScoreMixerContent(
                                scoreId = scoreId,
                                meta = meta,
                                isFavorite = favorite.isFavorite.value,
                                favoriteEnabled = favorite.enabled && !favorite.isFavoriteUpdating.value,
                                onFavoriteToggle = {
                                    scope.launch {
                                        // The previous value is read when the toggle runs. The
                                        // shared states are passed by reference so the result and
                                        // any error land in this favourite object.
                                        runFavoriteToggle(
                                            previousFavorite = favorite.isFavorite.value,
                                            isFavoriteUpdating = favorite.isFavoriteUpdating,
                                            isFavorite = favorite.isFavorite,
                                            context = context,
                                            favoriteAssignmentId = favorite.favoriteAssignmentId,
                                            playbackError = favorite.playbackError,
                                        )
                                    }
                                },
                                onBack = onBack,
                            )
                        }
                    }
                    // This branch has no BackHandler here because the PDF viewer installs its own,
                    // so it can stop for unsaved annotations.
                    ScoreViewerContent.PDF -> ScorePdfViewer(
                        scoreId = scoreId,
                        detail = detail,
                        annotationOwnerId = annotationOwnerId,
                        favorite = favorite,
                        onBack = onBack,
                    )
                    ScoreViewerContent.WEB -> {
                        BackHandler(onBack = onBack)
                        // The web viewer gets the choir id as well as the score id, and builds its
                        // URL from both.
                        ScoreWebViewer(scoreId = scoreId, choirId = choirId, title = detail.displayTitle(), onBack = onBack)
                    }
                    ScoreViewerContent.UPCOMING -> {
                        BackHandler(onBack = onBack)
                        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                            // The back-button factory's result is invoked right here to draw it.
                            LiveScorePlaceholderBackButton(onBack).invoke()
                            Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                                Text(
                                    stringResource(R.string.repertoire_format_unavailable),
                                    style = MaterialTheme.typography.titleMedium,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The favourite star of the open score: the user's assignment of it and whether it is marked. */
private class ViewerFavorite(
    val favoriteAssignmentId: MutableState<Int>,
    val isFavorite: MutableState<Boolean>,
    val isFavoriteUpdating: MutableState<Boolean>,
    val playbackError: MutableState<String?>,
    val enabled: Boolean,
)

/**
 * Rebuilt when the detail object changes, which resets any toggled state to the server's value.
 * The star is enabled only with a positive assignment id and when can_favorite is not false, so a
 * null can_favorite allows it.
 */
@Composable
private fun rememberViewerFavorite(detail: RepertoireItem): ViewerFavorite = remember(detail) {
    ViewerFavorite(
        favoriteAssignmentId = mutableStateOf(detail.assignmentId()),
        isFavorite = mutableStateOf(detail.is_favorite == true),
        isFavoriteUpdating = mutableStateOf(false),
        playbackError = mutableStateOf(null),
        enabled = detail.assignmentId() > 0 && detail.can_favorite != false,
    )
}

/** Loading (no message), or a message with the way back and, when given, a retry. */
@Composable
private fun ViewerMessage(message: String?, onBack: () -> Unit, onRetry: (() -> Unit)?) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        // The back button shows in every state, so the user can leave while loading or after an
        // error.
        IconButton(onClick = onBack, content = ScoreViewerSlots.backIcon)
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (message == null) {
                CircularProgressIndicator()
            } else {
                Text(message, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
                if (onRetry != null) {
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
                }
            }
        }
    }
}

/** Scores with MIDI or a live score open in the server's web viewer, with the session's cookies. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ScoreWebViewer(scoreId: Int, choirId: Int, title: String, onBack: () -> Unit) {
    val isLoading = remember { mutableStateOf(true) }
    val webLoadError = remember { mutableStateOf<String?>(null) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Rebuilt only when the score or choir changes.
    val url = remember(scoreId, choirId) { AppUrlResolver.buildScoreViewerUrl(scoreId, choirId) }
    // Keyed on Unit, so it is set up once for the life of this composable. The disposable holds
    // the WebView holder that the factory fills.
    DisposableEffect(Unit) { WebViewDisposable(webView) }
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ScoreViewerSlots.backIcon)
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box(modifier = Modifier.fillMaxSize()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    ApiClient.syncCookiesToWebView(url)
                    WebView(viewContext).apply {
                        // Scripts and DOM storage are turned on for the loaded viewer page.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // The client receives the loading and error states that the overlays below
                        // read.
                        webViewClient = ScoreWebViewClient(isLoading, webLoadError, viewContext)
                        loadUrl(url)
                        // Stored in the holder given to WebViewDisposable, so the view can be
                        // reached when this composable leaves.
                        webView.value = this
                    }
                },
            )
            // The spinner and the error text are drawn over the WebView and depend only on the
            // client's state.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            webLoadError.value?.let { error ->
                Text(error, modifier = Modifier.align(Alignment.Center).padding(24.dp), textAlign = TextAlign.Center)
            }
        }
    }
}

/** The PDF viewer with its annotations, and the mini mixer when the score has tracks. */
@Composable
private fun ScorePdfViewer(
    scoreId: Int,
    detail: RepertoireItem,
    annotationOwnerId: Int,
    favorite: ViewerFavorite,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts with the detail's title and is replaced by the title the loader returns.
    val titleState = remember(scoreId) { mutableStateOf(detail.displayTitle()) }
    val pages = remember(scoreId) { mutableStateOf<List<PdfPageUi>>(emptyList()) }
    val mixMeta = remember(scoreId) { mutableStateOf<ScoreMixMeta?>(null) }
    val annotations = remember(scoreId) { mutableStateOf<Map<Int, PageAnnotations>>(emptyMap()) }
    // Passed to every editing and saving action. It enables the save button and makes leaving go
    // through the unsaved-changes dialog.
    val hasUnsavedChanges = remember(scoreId) { mutableStateOf(false) }
    val isLoading = remember(scoreId) { mutableStateOf(true) }
    val pdfError = remember(scoreId) { mutableStateOf<String?>(null) }
    // Retry increments this value, which reruns the load effect below.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Tool, zoom and dialog states are remembered without keys, so they are not reset per score.
    val tool = remember { mutableStateOf(PdfTool.VIEW) }
    val isEditing = remember { mutableStateOf(false) }
    val scale = remember { mutableStateOf(1f) }
    val translation = remember { mutableStateOf(Offset.Zero) }
    val pendingAnnotationDelete = remember { mutableStateOf<PendingAnnotationDelete?>(null) }
    val pendingNotePage = remember { mutableStateOf<Int?>(null) }
    val pendingNotePoint = remember { mutableStateOf<AnnotationPoint?>(null) }
    val pendingNoteText = remember { mutableStateOf("") }
    val confirmClearAll = remember { mutableStateOf(false) }
    val feedbackMessage = remember { mutableStateOf<String?>(null) }
    val showExitWithUnsavedChanges = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }

    // Each run shows the spinner and clears the error. The cached page list is reused only if
    // every page's file is still on disk.
    LaunchedEffect(scoreId, reloadKey.intValue) {
        isLoading.value = true
        pdfError.value = null
        // The viewer's URL is preferred over the primary PDF's URL, and if both are missing an
        // empty string is passed.
        val pdfUrl = detail.viewer?.pdf_url?.takeIf { it.isNotBlank() } ?: detail.primaryPdf()?.displayUrl().orEmpty()
        runCatching {
            // The loader runs inside its own scope, which waits for all work started in it before
            // runCatching sees the result.
            coroutineScope {
                loadNativePdfScore(
                    context = context,
                    scoreId = scoreId,
                    detail = detail,
                    pdfUrl = pdfUrl,
                    cachedMeta = ScoreDocumentMemoryCache.get(scoreId),
                    cachedPages = RenderedPdfMemoryCache.get(scoreId)?.takeIf { cached -> cached.all { it.file.exists() } },
                    titleState = titleState,
                    annotationOwnerId = annotationOwnerId,
                )
            }
        }.onSuccess { (title, mix, loadedPages, loadedAnnotations) ->
            titleState.value = title
            mixMeta.value = mix
            pages.value = loadedPages
            annotations.value = loadedAnnotations
            // Freshly loaded annotations count as saved.
            hasUnsavedChanges.value = false
        }.onFailure { error ->
            pdfError.value = error.message ?: viewerText(context, R.string.score_viewer_load_error)
        }
        // The spinner stops whether loading succeeded or failed.
        isLoading.value = false
    }
    // Messages show for a moment.
    LaunchedEffect(feedbackMessage.value) {
        // Keyed on the message, so a new message restarts the 2.5-second timer. Setting the same
        // text again while it shows does not restart it.
        if (feedbackMessage.value != null) {
            delay(2_500)
            feedbackMessage.value = null
        }
    }
    // Favourite errors reported through playbackError are moved into the shared message. The state
    // is then cleared so the same error can be reported again.
    LaunchedEffect(favorite.playbackError.value) {
        favorite.playbackError.value?.let {
            feedbackMessage.value = it
            favorite.playbackError.value = null
        }
    }

    // Used by both the system back and the top-bar back arrow, so both stop for unsaved changes.
    val requestExit = {
        if (hasUnsavedChanges.value) showExitWithUnsavedChanges.value = true else onBack()
    }
    BackHandler(onBack = requestExit)

    // The page count is read from state, so the pager follows when pages load.
    val pagerState = rememberPagerState { pages.value.size }
    // Zoom multiplies and is clamped to 1..4, e.g. 3.5 with a 1.5 pinch gives 5.25, clamped to 4.
    // At or below 1.01 the pan resets to zero so an unzoomed page stays centred. The pan is not
    // bounded here.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale.value = (scale.value * zoomChange).coerceIn(1f, 4f)
        translation.value = if (scale.value <= 1.01f) Offset.Zero else translation.value + panChange
    }
    // Receives the state holders rather than their values, so it stays current without being
    // rebuilt. It is keyed on the pages holder and the transform state.
    val pagerPage = remember(pages, transformState) {
        PdfPagerPage(
            pagesState = pages,
            transformState = transformState,
            pendingAnnotationDeleteState = pendingAnnotationDelete,
            toolState = tool,
            scaleState = scale,
            translationState = translation,
            annotationsState = annotations,
            hasUnsavedChangesState = hasUnsavedChanges,
            pendingNotePageState = pendingNotePage,
            pendingNotePointState = pendingNotePoint,
            pendingNoteTextState = pendingNoteText,
        )
    }
    val favoriteDescription = stringResource(
        if (favorite.isFavorite.value) R.string.repertoire_remove_favorite else R.string.repertoire_mark_favorite
    )

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = requestExit, content = ScoreViewerSlots.backIcon)
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        titleState.value.ifBlank { stringResource(R.string.score_viewer_title) },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    detail.displayComposer().takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
                // The star shows only when favourites are enabled. It is disabled while a toggle
                // runs, so taps cannot overlap.
                if (favorite.enabled) {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Errors from this path go to the feedback message directly,
                                // unlike the mixer path, which reports through playbackError.
                                toggleFavorite(
                                    context = context,
                                    favoriteAssignmentId = favorite.favoriteAssignmentId,
                                    isFavorite = favorite.isFavorite,
                                    isFavoriteUpdating = favorite.isFavoriteUpdating,
                                    feedbackMessage = feedbackMessage,
                                    previousFavorite = favorite.isFavorite.value,
                                )
                            }
                        },
                        enabled = !favorite.isFavoriteUpdating.value,
                    ) {
                        ViewerTopBarFavoriteIcon(favoriteDescription, favorite.isFavorite.value, MaterialTheme.colorScheme.tertiary)
                    }
                }
                // Done leaves editing and returns to the view tool, which lets swiping turn pages
                // again at normal zoom.
                if (isEditing.value) {
                    TextButton(
                        onClick = {
                            isEditing.value = false
                            tool.value = PdfTool.VIEW
                        },
                        content = ScoreViewerSlots.doneLabel,
                    )
                } else {
                    // Editing cannot start before pages have loaded.
                    IconButton(
                        onClick = { isEditing.value = true },
                        enabled = pages.value.isNotEmpty(),
                        content = ScoreViewerSlots.editIcon,
                    )
                }
            }
            if (isEditing.value) {
                // Undo and clear-all are enabled whenever the annotation map has any entry. The
                // save button needs unsaved changes and no save already running.
                AnnotationToolbar(
                    tool = tool,
                    canUndo = annotations.value.isNotEmpty(),
                    onUndo = remember { UndoAnnotationAction(annotations, hasUnsavedChanges) },
                    onClearAll = remember { ShowClearAllConfirmAction(confirmClearAll) },
                    hasUnsavedChanges = hasUnsavedChanges.value,
                    isSaving = isSaving,
                    onSave = remember(scope) {
                        // Keyed on the scope only. The action keeps the state holders, so it saves
                        // whatever the annotations are when it runs.
                        SaveAnnotationsAction(scope, context, annotationOwnerId, scoreId, annotations, hasUnsavedChanges, feedbackMessage, isSaving)
                    },
                )
            }
            HorizontalDivider()
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            ) {
                when {
                    // Loading takes precedence over an error, so a retry shows the spinner. The
                    // pager shows only when neither is set.
                    isLoading.value -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    pdfError.value != null -> Column(
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(pdfError.value.orEmpty(), textAlign = TextAlign.Center)
                        // Retry increments the reload key, which reruns the load with the same
                        // detail.
                        TextButton(onClick = { reloadKey.intValue++ }) { Text(stringResource(R.string.common_retry)) }
                    }
                    else -> HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize(),
                        // Swiping would fight the pen; while annotating, the arrows turn pages.
                        userScrollEnabled = tool.value == PdfTool.VIEW && scale.value <= 1.01f,
                        key = { index -> pages.value.getOrNull(index)?.pageNumber ?: index },
                    ) { page ->
                        with(pagerPage) { PageContent(page) }
                    }
                }
            }
            HorizontalDivider()
            // Arrows and zoom buttons act on the same pager, scale and translation states as the
            // gestures.
            PageAndZoomBar(
                pagerState = pagerState,
                pages = pages,
                scale = scale,
                translation = translation,
            )
        }

        // The mini mixer is placed over the viewer once a mix has loaded, for scores opened as PDF
        // with mini mixer or having a mix at all.
        mixMeta.value?.takeIf { detail.openTargetEnum() == RepertoireOpenTarget.PDF_WITH_MINI_MIXER || detail.hasMix() }?.let { meta ->
            PremiumMiniMixDock(scoreId = scoreId, meta = meta)
        }

        // Drawn last inside the box, so it sits above the pager and the mini mixer.
        feedbackMessage.value?.let { message ->
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 72.dp),
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.primary,
            ) {
                PdfMessageContent(message).Content()
            }
        }
    }

    // The dialogs are composed outside the box and show only while their own states call for them.
    ScoreViewerDialogs(
        scope = scope,
        onBack = onBack,
        annotationOwnerId = annotationOwnerId,
        scoreId = scoreId,
        annotations = annotations,
        hasUnsavedChanges = hasUnsavedChanges,
        feedbackMessage = feedbackMessage,
        pendingAnnotationDelete = pendingAnnotationDelete,
        pendingNotePage = pendingNotePage,
        pendingNotePoint = pendingNotePoint,
        pendingNoteText = pendingNoteText,
        confirmClearAll = confirmClearAll,
        showExitWithUnsavedChanges = showExitWithUnsavedChanges,
    )
}

/**
 * Tool buttons come from PdfTool.entries, each with its icon and label. Selecting one goes through
 * PdfToolSelectedHandler, and the selected tool is tinted with the primary colour. The second row
 * names the current tool and holds the save button.
 */
@Composable
private fun AnnotationToolbar(
    tool: MutableState<PdfTool>,
    canUndo: Boolean,
    onUndo: () -> Unit,
    onClearAll: () -> Unit,
    hasUnsavedChanges: Boolean,
    isSaving: MutableState<Boolean>,
    onSave: () -> Unit,
) {
    // Remembered per tool holder, so the same handler is reused across recompositions.
    val onToolSelected = remember(tool) { PdfToolSelectedHandler(tool) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PdfTool.entries.forEach { entry ->
                val selected = tool.value == entry
                IconToggleButton(checked = selected, onCheckedChange = { onToolSelected(entry) }) {
                    Icon(
                        entry.icon,
                        contentDescription = stringResource(entry.labelRes),
                        tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = onUndo, enabled = canUndo) {
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = stringResource(R.string.score_viewer_undo))
            }
            IconButton(onClick = onClearAll, enabled = canUndo) {
                Icon(Icons.Filled.DeleteSweep, contentDescription = stringResource(R.string.score_viewer_clear_annotations_title))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(tool.value.labelRes),
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Button(onClick = onSave, enabled = hasUnsavedChanges && !isSaving.value) {
                // The label reads the saving state itself.
                SaveButtonLabel(isSaving)
            }
        }
    }
}

/**
 * Page arrows step the pager, and the zoom controls act on the shared scale and translation. The
 * action objects are remembered per pager state.
 */
@Composable
private fun PageAndZoomBar(
    pagerState: androidx.compose.foundation.pager.PagerState,
    pages: MutableState<List<PdfPageUi>>,
    scale: MutableState<Float>,
    translation: MutableState<Offset>,
) {
    val scope = rememberCoroutineScope()
    val pageCount = pages.value.size
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no pages, forward is disabled because currentPage 0 is not below -1.
        val canGoBack = pagerState.currentPage > 0
        val canGoForward = pagerState.currentPage < pageCount - 1
        IconButton(onClick = remember(pagerState) { ScorePreviousPageAction(scope, pagerState) }, enabled = canGoBack) {
            PagerStepIcon(Icons.Filled.ChevronLeft, stringResource(R.string.score_viewer_previous_page), canGoBack)
        }
        if (pageCount > 0) {
            // The page indicator is shown only when there are pages.
            remember(pagerState) { ScorePageIndicator(pagerState, pages) }.invoke()
        }
        IconButton(onClick = remember(pagerState) { ScoreNextPageAction(scope, pagerState, pages) }, enabled = canGoForward) {
            PagerStepIcon(Icons.Filled.ChevronRight, stringResource(R.string.score_viewer_next_page), canGoForward)
        }
        Spacer(modifier = Modifier.weight(1f))
        // Zoom out is enabled above 1.01, the same threshold at which panning resets. The
        // percentage button resets zoom and shows the rounded scale, e.g. 1.234 shows 123%.
        IconButton(onClick = remember { ZoomOutAction(scale, translation) }, enabled = scale.value > 1.01f) {
            Icon(Icons.Filled.ZoomOut, contentDescription = stringResource(R.string.score_viewer_zoom_out))
        }
        TextButton(onClick = remember { ResetZoomAction(scale, translation) }) {
            Text("${(scale.value * 100).roundToInt()}%")
        }
        // Zoom in stops at the same 4x cap the pinch gesture uses.
        IconButton(onClick = remember { ZoomInAction(scale) }, enabled = scale.value < 4f) {
            Icon(Icons.Filled.ZoomIn, contentDescription = stringResource(R.string.score_viewer_zoom_in))
        }
    }
}

/**
 * Four dialogs, each shown only from its own state: a note in progress, a pending annotation
 * delete, a clear-all confirmation and the unsaved-changes exit prompt. They are composed in that
 * order when more than one is active.
 */
@Composable
private fun ScoreViewerDialogs(
    scope: kotlinx.coroutines.CoroutineScope,
    onBack: () -> Unit,
    annotationOwnerId: Int,
    scoreId: Int,
    annotations: MutableState<Map<Int, PageAnnotations>>,
    hasUnsavedChanges: MutableState<Boolean>,
    feedbackMessage: MutableState<String?>,
    pendingAnnotationDelete: MutableState<PendingAnnotationDelete?>,
    pendingNotePage: MutableState<Int?>,
    pendingNotePoint: MutableState<AnnotationPoint?>,
    pendingNoteText: MutableState<String>,
    confirmClearAll: MutableState<Boolean>,
    showExitWithUnsavedChanges: MutableState<Boolean>,
) {
    val context = LocalContext.current
    // Both page and point must be set. Dismissing or cancelling clears all three note states
    // through the same action.
    if (pendingNotePage.value != null && pendingNotePoint.value != null) {
        val dismissNote = remember { DismissPendingNoteAction(pendingNotePage, pendingNotePoint, pendingNoteText) }
        AlertDialog(
            onDismissRequest = dismissNote,
            title = { Text(stringResource(R.string.score_viewer_new_note_title)) },
            text = {
                OutlinedTextField(
                    value = pendingNoteText.value,
                    onValueChange = remember { PendingNoteTextChangeHandler(pendingNoteText) },
                    label = { Text(stringResource(R.string.score_viewer_new_note_label)) },
                    minLines = 2,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = remember {
                        // Confirm is enabled only with non-blank text. The commit action also gets
                        // the annotations and the unsaved flag.
                        CommitPendingNoteAction(pendingNotePage, pendingNotePoint, pendingNoteText, annotations, hasUnsavedChanges)
                    },
                    enabled = pendingNoteText.value.isNotBlank(),
                    content = ScoreViewerSlots.saveLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = dismissNote) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }

    // The dialog stays while a delete target is set. The confirm action receives that target and
    // clears the pending state along with its other states.
    pendingAnnotationDelete.value?.let { deleteTarget ->
        val dismissDelete = remember { DismissAnnotationDeleteAction(pendingAnnotationDelete) }
        AlertDialog(
            onDismissRequest = dismissDelete,
            title = { Text(stringResource(R.string.score_viewer_delete_annotation_title)) },
            text = {
                Text(
                    if (deleteTarget.annotationText.isBlank()) {
                        // A blank annotation text gets a generic message instead of quoting the
                        // text.
                        stringResource(R.string.score_viewer_delete_annotation_fallback)
                    } else {
                        stringResource(R.string.score_viewer_delete_annotation_message, deleteTarget.annotationText)
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = ConfirmAnnotationDeleteAction(
                        deleteTarget,
                        context,
                        annotations,
                        hasUnsavedChanges,
                        feedbackMessage,
                        pendingAnnotationDelete,
                    ),
                ) { Text(stringResource(R.string.common_delete)) }
            },
            dismissButton = {
                TextButton(onClick = dismissDelete) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }

    if (confirmClearAll.value) {
        // Dismissing and cancelling share one action, which is remembered so it is not rebuilt on
        // recomposition.
        val cancelClear = remember { CancelClearAllAction(confirmClearAll) }
        AlertDialog(
            onDismissRequest = cancelClear,
            title = { Text(stringResource(R.string.score_viewer_clear_annotations_title)) },
            text = { Text(stringResource(R.string.score_viewer_clear_annotations_message)) },
            confirmButton = {
                TextButton(
                    onClick = remember {
                        // The action is given the confirm flag and the feedback message along with
                        // the annotations.
                        ClearAllAnnotationsAction(context, annotations, hasUnsavedChanges, confirmClearAll, feedbackMessage)
                    },
                ) { Text(stringResource(R.string.common_delete)) }
            },
            dismissButton = {
                TextButton(onClick = cancelClear) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }

    // Continue editing only hides the prompt. Save-and-exit and discard-and-exit both get onBack
    // and the prompt flag.
    if (showExitWithUnsavedChanges.value) {
        val continueEditing = { showExitWithUnsavedChanges.value = false }
        AlertDialog(
            onDismissRequest = continueEditing,
            title = ScoreViewerSlots.unsavedChangesTitle,
            text = { Text(stringResource(R.string.score_viewer_unsaved_changes_message)) },
            confirmButton = {
                TextButton(
                    onClick = remember(scope) {
                        // Keyed on the scope. The action gets the same owner id and score id used
                        // when loading.
                        SaveAndExitAction(
                            scope,
                            onBack,
                            context,
                            annotationOwnerId,
                            scoreId,
                            annotations,
                            hasUnsavedChanges,
                            feedbackMessage,
                            showExitWithUnsavedChanges,
                        )
                    },
                    content = ScoreViewerSlots.saveAndExitLabel,
                )
            },
            dismissButton = {
                Row {
                    // The dismiss slot holds two buttons, so staying and discarding are both
                    // offered next to the confirm button.
                    TextButton(onClick = continueEditing, content = ScoreViewerSlots.continueEditingLabel)
                    TextButton(
                        onClick = remember { DiscardAndExitAction(onBack, hasUnsavedChanges, showExitWithUnsavedChanges) },
                        content = ScoreViewerSlots.discardLabel,
                    )
                }
            },
        )
    }
}
