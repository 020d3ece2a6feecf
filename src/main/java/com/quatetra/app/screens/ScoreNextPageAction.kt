/*
 * Scrolls the score pager one page forward with animation, launched in the given scope.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScoreNextPageAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val pages: MutableState<List<PdfPageUi>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // With 5 pages and currentPage 4, the target 5 is clamped to lastIndex 4, so the last
            // page stays put.
            pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(pages.value.lastIndex))
        }
    }
}
