/*
 * Animates the pager back one page and stays on page zero when it is already there.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.pager.PagerState

private suspend fun PagerState.scrollToPreviousPage() {
    val previousPage = (currentPage - 1).coerceAtLeast(0)
    animateScrollToPage(page = previousPage, pageOffsetFraction = 0f)
}
