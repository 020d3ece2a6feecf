/*
 * Draws the score viewer's page label as a composable lambda, reading the pager's current page and
 * the page list inside composition so the text follows both.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatetra.app.R

internal class ScorePageIndicator(
    private val pagerState: PagerState,
    private val pages: MutableState<List<PdfPageUi>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // currentPage is zero-based, so it gets 1 added: index 2 of 5 pages passes 3 and 5 to the
        // string resource.
        val pageLabel = stringResource(R.string.score_viewer_page_indicator, pagerState.currentPage + 1, pages.value.size)
        Text(
            pageLabel,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
