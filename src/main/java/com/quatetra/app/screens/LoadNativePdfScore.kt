/*
 * Builds a score's title, mix metadata, rendered PDF pages and per-page annotations. Cached
 * metadata and pages are reused when given, and newly built ones are put in the memory caches.
 * Annotations load at the same time and are awaited last.
 */
package com.quatetra.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quatetra.app.network.RepertoireItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadNativePdfScore(
    context: Context,
    scoreId: Int,
    detail: RepertoireItem,
    pdfUrl: String,
    cachedMeta: ScoreDocumentMeta?,
    cachedPages: List<PdfPageUi>?,
    titleState: MutableState<String>,
    annotationOwnerId: Int,
): Quadruple<String, ScoreMixMeta?, List<PdfPageUi>, Map<Int, PageAnnotations>> {
    // Started first so annotation loading overlaps the metadata and page work.
    val annotationsDeferred = async {
        loadAnnotations(context, annotationOwnerId, scoreId)
    }
    val meta = cachedMeta ?: ScoreDocumentMeta(
        title = titleState.value,
        pdfUrl = pdfUrl,
        mixMeta = detail.toScoreMixMetaOrNull(context)
    ).also { ScoreDocumentMemoryCache.put(scoreId, it) }

    // Reads meta.pdfUrl, so when metadata is cached its URL is used instead of the pdfUrl
    // argument.
    val pages = cachedPages ?: renderPdfPages(cachePdfFile(context, scoreId, meta.pdfUrl))
        .also { RenderedPdfMemoryCache.put(scoreId, it) }

    return Quadruple(meta.title, meta.mixMeta, pages, annotationsDeferred.await())
}
