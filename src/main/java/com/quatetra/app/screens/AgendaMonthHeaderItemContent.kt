/*
 * Renders the agenda's month header and turns its arrow presses into animated pager scrolls,
 * launched in the given coroutine scope. The create-form toggle flips the shared showCreateForm
 * state. The header reads that same state to show whether the form is open.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.YearMonth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AgendaMonthHeaderItemContent(
    private val displayedMonth: YearMonth,
    private val canCreateEvents: Boolean,
    private val showCreateForm: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        AgendaMonthHeader(
            month = displayedMonth,
            canCreateEvents = canCreateEvents,
            showCreateForm = showCreateForm.value,
            onPreviousMonth = {
                scope.launch {
                    // The scroll runs in a coroutine because animateScrollToPage suspends.
                    // Clamping at 0 means a press on the first page targets page 0 again instead
                    // of page -1.
                    pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
                }
            },
            onNextMonth = {
                scope.launch {
                    // Page 36 is the last month page of the pager
                    pagerState.animateScrollToPage((pagerState.currentPage + 1).coerceAtMost(36))
                }
            },
            onToggleCreateForm = {
                showCreateForm.value = !showCreateForm.value
            },
        )
    }
}
