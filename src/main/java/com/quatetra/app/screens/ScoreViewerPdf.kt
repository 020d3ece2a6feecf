/*
 * Fetches a score's PDF into the app cache, counts its pages, renders single pages to bitmaps when
 * they are shown, and draws one page with its annotations; it also holds the favourite toggle and
 * the string helpers the viewer shares. cachePdfFile produces the file, renderPdfPages turns it
 * into one PdfPageUi per page, and PdfAnnotatedPage renders each page through renderPdfPageBitmap.
 * Rendered pages go into RenderedPdfPageMemoryCache, so a page that is recomposed or swiped back
 * to is not rendered again. All file and renderer work runs on Dispatchers.IO, and the composable
 * only holds state and passes gestures to pdfPointerInput and the callbacks it is given.
 */
package com.quatetra.app.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.annotation.StringRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.AppUrlResolver
import com.quatetra.app.network.RepertoireFavoriteRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/** Four values at once, as the PDF loader hands back title, mix, pages and annotations. */
data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

/**
 * Formats a string resource with its arguments. The extension below calls this, so both forms read
 * the same resources.
 */
internal fun viewerText(context: Context, @StringRes id: Int, vararg args: Any): String =
    context.getString(id, *args)

/**
 * Both functions would compile to a static viewerText(Context, int, Object[]), so the extension
 * gets its own JVM name to avoid the clash.
 */
@JvmName("contextViewerText")
internal fun Context.viewerText(@StringRes id: Int, vararg args: Any): String = viewerText(this, id, *args)

/**
 * Marks or unmarks the score's assignment as a favourite of the user (repertorios/favorite.php)
 * and returns what the server keeps; a refusal throws with the server's message.
 */
internal suspend fun toggleViewerFavorite(context: Context, assignmentId: Int, desiredFavorite: Boolean): Boolean {
    /**
     * A non-positive assignment id never reaches the server. It fails with the same generic
     * favourite error that other failures fall back to.
     */
    if (assignmentId <= 0) throw IOException(viewerText(context, R.string.score_viewer_favorite_error))
    /**
     * An HTTP error status becomes an IOException with the server's message when one parses and is
     * not blank, else the generic error. Any other exception passes through unchanged.
     */
    val response = try {
        ApiClient.apiService.toggleRepertoireFavorite(RepertoireFavoriteRequest(assignmentId, desiredFavorite))
    } catch (error: retrofit2.HttpException) {
        throw IOException(ApiClient.parseApiMessageError(error)?.message?.takeIf { it.isNotBlank() }
            ?: viewerText(context, R.string.score_viewer_favorite_error))
    }
    /**
     * Either flag being true counts as success. Only when both are false or absent is the server's
     * message thrown, or the generic error if it has none.
     */
    if (response.success != true && response.ok != true) {
        throw IOException(response.message ?: viewerText(context, R.string.score_viewer_favorite_error))
    }
    /**
     * When the server omits the resulting state, the requested state is returned. For example,
     * desiredFavorite = true with favorite = null returns true.
     */
    return response.favorite ?: desiredFavorite
}

/** Larger files would not fit in memory with the pages rendered from them. */
private const val MAX_PDF_BYTES = 40L * 1024 * 1024

/**
 * Downloads the score's PDF with the session (token and cookies) into the app's cache, one file per
 * score; when the download fails, a copy from an earlier open is used.
 */
internal suspend fun cachePdfFile(context: Context, scoreId: Int, url: String): File = withContext(Dispatchers.IO) {
    // There is one file per score id, e.g. score 42 maps to cacheDir/score_pdfs/score_42.pdf, so
    // each successful download replaces the earlier copy.
    val file = File(File(context.cacheDir, "score_pdfs"), "score_$scoreId.pdf")
    val resolved = AppUrlResolver.resolve(url)
    // A blank resolved URL counts as a missing score, and no network call is made.
    if (resolved.isBlank()) throw IOException(viewerText(context, R.string.score_viewer_not_found))
    val bytes = try {
        ApiClient.downloadAuthenticatedBytes(resolved)
    } catch (error: IOException) {
        // Only an IOException falls back, and only to an earlier copy that is not empty. With no
        // such copy, the download error is rethrown.
        if (file.exists() && file.length() > 0) return@withContext file
        throw error
    }
    // The check runs after the whole body is in memory. An oversized file is rejected before
    // anything is written, so any earlier cached copy stays as it was.
    if (bytes.size > MAX_PDF_BYTES) throw IOException(viewerText(context, R.string.score_viewer_pdf_too_large))
    file.parentFile?.mkdirs()
    // Written beside and moved into place, so a half-written file is never rendered.
    val partial = File(file.parentFile, "${file.name}.part")
    partial.writeBytes(bytes)
    // When the rename does not succeed, the bytes are written straight to the final file and the
    // partial file is removed.
    if (!partial.renameTo(file)) {
        file.writeBytes(bytes)
        partial.delete()
    }
    file
}

/** One entry per page of the file; the pages themselves are rendered when shown. */
internal suspend fun renderPdfPages(file: File): List<PdfPageUi> = withContext(Dispatchers.IO) {
    // The renderer owns the descriptor and closes it with itself.
    PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        (1..renderer.pageCount).map { PdfPageUi(pageNumber = it, file = file) }
    }
}

/** Renders one page on a white bitmap [targetWidth] pixels wide, keeping the page's proportions. */
private suspend fun renderPdfPageBitmap(page: PdfPageUi, targetWidth: Int): ImageBitmap = withContext(Dispatchers.IO) {
    // Each call opens its own renderer on the file, separate from the one used to count pages. The
    // descriptor closes together with the renderer.
    PdfRenderer(ParcelFileDescriptor.open(page.file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
        renderer.openPage(page.pageNumber - 1).use { pdfPage ->
            val width = targetWidth.coerceAtLeast(1)
            // Height follows the page's proportions. A 595×842-point page at width 1240 gives
            // 1240·842/595 ≈ 1754.8, truncated to 1754. Zero sizes are clamped to 1 so there is no
            // division by zero or empty bitmap.
            val height = (width.toFloat() * pdfPage.height / pdfPage.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The bitmap is filled white first, so transparent areas of the page come out white
            // instead of empty.
            bitmap.eraseColor(AndroidColor.WHITE)
            // With no clip and no transform, the whole page is scaled to fill the bitmap.
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            bitmap.asImageBitmap()
        }
    }
}

/** Pixel width pages are rendered at: sharp enough to zoom in on a phone. */
private const val PAGE_RENDER_WIDTH_PX = 1240

/**
 * One page: its rendered image, the strokes over it, its notes, and the gestures of the active
 * tool. The page transform (zoom and pan) applies to the page and its annotations together.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PdfAnnotatedPage(
    pageGestures: Modifier,
    pageTransform: Modifier,
    page: PdfPageUi,
    activeTool: PdfTool,
    annotations: PageAnnotations,
    onRequestAnnotationDelete: (PendingAnnotationDelete?) -> Unit,
    onStrokeComplete: (AnnotationStroke) -> Unit,
    onNoteTap: (AnnotationPoint) -> Unit,
) {
    val context = LocalContext.current
    // The state starts from the shared page cache, so an already rendered page shows at once. It
    // is keyed on the page, so a different page gets fresh state.
    val bitmap = remember(page) { mutableStateOf(RenderedPdfPageMemoryCache.get(page.file, page.pageNumber)) }
    LaunchedEffect(page) {
        // Rendering runs only on a cache miss. A failed render leaves the bitmap null and caches
        // nothing, so the page stays a white box with its annotations.
        if (bitmap.value == null) {
            bitmap.value = runCatching { renderPdfPageBitmap(page, PAGE_RENDER_WIDTH_PX) }.getOrNull()
                ?.also { RenderedPdfPageMemoryCache.put(page.file, page.pageNumber, it) }
        }
    }
    // Holds the laid-out pixel size of the page box. Note positions and the pointer handler scale
    // their 0..1 coordinates by it, and it stays zero until the first layout.
    val pageSize = remember(page) { mutableStateOf(IntSize.Zero) }
    // Holds the points of the stroke being drawn. The pointer handler receives it, and the canvas
    // below draws it, so both share this state.
    val currentStroke = remember(page) { mutableStateOf(emptyList<AnnotationPoint>()) }
    // A4 until the page is rendered.
    val aspect = bitmap.value?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: (1f / 1.414f)
    val pageDescription = viewerText(context, R.string.score_viewer_page_description, page.pageNumber)
    // The outer box carries the gestures passed in from the pager. The inner box sizes the page
    // and takes drawing gestures in its own coordinates.
    Box(modifier = pageGestures, contentAlignment = Alignment.TopCenter) {
        Box(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 8.dp)
                // The whole page fits the viewer, by width or by height; zoom enlarges it.
                .aspectRatio(aspect)
                .then(pageTransform)
                .background(Color.White)
                .onSizeChanged(PdfPageSizeUpdater(pageSize))
                .semantics { contentDescription = pageDescription }
                .pointerInput(activeTool, annotations, pageSize.value) {
                    // The handler restarts whenever the tool, this page's annotations or the
                    // measured size change. This way it never works with a stale size or
                    // annotation set.
                    pdfPointerInput(
                        tool = activeTool,
                        pageSize = pageSize,
                        currentStroke = currentStroke,
                        onStrokeCommitted = onStrokeComplete,
                        onRequestNote = onNoteTap,
                        annotations = annotations,
                        page = page,
                        onRequestDeleteAnnotation = onRequestAnnotationDelete,
                    )
                }
        ) {
            // Until the bitmap exists, only the white background, strokes and notes show.
            bitmap.value?.let { image ->
                Image(bitmap = image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            }
            // The canvas is composed after the image so strokes sit on top. It gets the
            // current-stroke state along with the saved annotations.
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = PdfStrokeDrawer(annotations, activeTool, currentStroke))
            // Each note is a small card at its stored point. A long press asks to delete it
            // through the same callback the page uses for annotation deletes.
            annotations.notes.forEach { note ->
                Surface(
                    modifier = Modifier
                        .offset {
                            // Note positions are fractions of the page size. For example, x = 0.5
                            // on a 1000-pixel-wide box places the note at 500 px, so notes keep
                            // their place at any size.
                            IntOffset((note.x * pageSize.value.width).toInt(), (note.y * pageSize.value.height).toInt())
                        }
                        .widthIn(max = 160.dp)
                        .combinedClickable(
                            onClick = {},
                            onLongClick = NoteDeleteAction(page.pageNumber, note, onRequestAnnotationDelete),
                        ),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFFF3B0),
                    shadowElevation = 2.dp,
                ) {
                    Text(
                        note.text,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = Color(0xFF3A3000),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
