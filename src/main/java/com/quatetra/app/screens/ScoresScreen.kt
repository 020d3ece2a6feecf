/*
 * Builds the score tab as one lazy list: a repertoire header, an action row, two summary chips,
 * and then either a single status slot or one card per work. Incoming items are first filtered to
 * those with an id, and their file count is summed once. That filtered list feeds the summary, the
 * keys and the cards. The screen holds the expansion state and passes it with the viewer callback
 * to ScoreItemContent. ScoreWorkCard gets only an expanded flag and the toggle and open callbacks,
 * so its caller decides which card is open.
 */
package com.quatetra.app.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quatetra.app.R
import com.quatetra.app.network.ChoirRepertoireItem
import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.InsightChip
import com.quatetra.app.ui.components.InteractiveSurfaceCard
import com.quatetra.app.ui.components.ToneBadge

/**
 * Draws the whole tab from caller-owned data. It loads nothing and changes no state except which
 * card is expanded.
 */
@Composable
fun ScoresScreen(
    activeChoirId: Int,
    activeRepertoire: ChoirRepertoireItem?,
    items: List<RepertoireItem>,
    isLoading: Boolean,
    errorMessage: String?,
    canManageScores: Boolean,
    onSwitchToAudio: () -> Unit,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit
) {
    // Dropping id-less items here is what lets the key lambda below use `!!`. Recomputed only when
    // a different `items` list instance arrives.
    val scoreItems = remember(items) { items.filter { it.id != null } }
    // Sums every work's score files, e.g. works with 3 and 1 files give 4. It is keyed on the
    // filtered list, so it recomputes only after the filter does.
    val totalFiles = remember(scoreItems) { scoreItems.sumOf { it.scoreFiles().size } }
    // Reset the expanded card whenever the active choir changes
    val expandedItemId = rememberSaveable(activeChoirId) { mutableIntStateOf(-1) }

    // The 138dp bottom padding leaves the last card scrollable clear of whatever overlays the
    // bottom of the screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 18.dp),
        contentPadding = PaddingValues(top = 22.dp, bottom = 138.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The header, actions and summary always render, even with no choir or while loading. The
        // summary then shows the current counts, possibly 0.
        item {
            ActiveRepertoireHeader(activeRepertoire)
        }

        item {
            ScoresActions(
                onOpenAudioTab = onSwitchToAudio,
                activeRepertoire = activeRepertoire,
                canManageScores = canManageScores
            )
        }

        item {
            ScoresSummary(scoreItems = scoreItems, totalFiles = totalFiles)
        }

        when {
            // Branches are checked in order and only the first match renders. With choir id 0 and
            // isLoading true, only the no-choir slot shows. While loading, cards already fetched
            // are hidden.
            activeChoirId <= 0 -> item(content = ScoresScreenSlots.noActiveChoirItem)
            isLoading -> item(content = ScoresScreenSlots.loadingItem)
            // An error is shown only when no works remain. If errorMessage is set but two works
            // exist, the list renders and the message is not shown.
            errorMessage != null && scoreItems.isEmpty() -> item { ScoresErrorMessage(errorMessage) }
            scoreItems.isEmpty() -> item(content = ScoresScreenSlots.emptyItem)
            else -> {
                // Keying by id keeps each card's state and animation with its item when the list
                // reorders or items are added.
                // Only one card is expanded at a time. Tapping the open card collapses it; tapping
                // another moves the expansion there.
                items(
                    count = scoreItems.size,
                    key = { index -> scoreItems[index].id!! }
                ) { index ->
                    ScoreItemContent(scoreItems, expandedItemId, onOpenViewer).invoke(this, index)
                }
            }
        }
    }
}

/**
 * Shows one work: title and composer, a file-count badge, assignment and status badges, and a
 * detail section that animates in when `expanded` is true. Tapping anywhere on the card calls
 * `onToggle`.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ScoreWorkCard(
    item: RepertoireItem,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit
) {
    // File list cached per item instance, so the badge count and the detail section use the same
    // list.
    val scoreFiles = remember(item) { item.scoreFiles() }

    // animateContentSize lets the card height follow the detail section as it appears or hides,
    // instead of jumping.
    InteractiveSurfaceCard(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        onClick = onToggle
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        item.displayTitle(),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        item.displayComposer(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // Singular only for exactly one file: 1 gives "1 archivo", while 0 or 3 give "0
                // archivos" or "3 archivos".
                ToneBadge(
                    text = "${scoreFiles.size} archivo${if (scoreFiles.size == 1) "" else "s"}",
                    color = MaterialTheme.colorScheme.primary
                )
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The localized string is handed to assignmentLabel. How it enters the label is
                // decided inside that method.
                ToneBadge(
                    text = item.assignmentLabel(stringResource(R.string.repertoire_available_active_choir)),
                    color = MaterialTheme.colorScheme.secondary
                )
                // A blank status adds no badge, so the row may hold only the assignment badge.
                item.displayStatus().takeIf { it.isNotBlank() }?.let { status ->
                    ToneBadge(text = status, color = MaterialTheme.colorScheme.tertiary)
                }
            }

            // Enters from an eighth of the content's height below and exits toward a tenth, each
            // combined with a fade.
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn() + slideInVertically(initialOffsetY = { it / 8 }),
                exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 10 })
            ) {
                ScoreWorkCardContent(
                    item = item,
                    scoreFiles = scoreFiles,
                    onOpen = onOpen
                )
            }

            // Label tracks `expanded`, so it flips together with the detail section.
            Text(
                if (expanded) "Ocultar detalle" else "Ver detalle",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * The "Mezcla" button that switches to the audio list, and the name of the repertoire picked in
 * the filter, if any.
 */
@Composable
private fun ScoresActions(
    onOpenAudioTab: () -> Unit,
    activeRepertoire: ChoirRepertoireItem?,
    canManageScores: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FilledTonalButton(onClick = onOpenAudioTab, content = ScoresScreenSlots.openAudioButtonContent)
        // The name badge appears only when a repertoire is set and its name is non-blank.
        // Otherwise the row holds just the button.
        activeRepertoire?.name?.takeIf { it.isNotBlank() }?.let { name ->
            ToneBadge(text = name, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

/**
 * Two summary chips: the works listed and the score files they hold.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ScoresSummary(scoreItems: List<RepertoireItem>, totalFiles: Int) {
    // With at most two chips per row and each at 48% width, both fit side by side with the 10dp
    // gap in between.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        maxItemsInEachRow = 2
    ) {
        // Counts only works that have an id, matching the cards that the list can show.
        InsightChip(
            label = "Obras",
            value = scoreItems.size.toString(),
            modifier = Modifier.fillMaxWidth(0.48f),
            icon = Icons.Filled.LibraryMusic,
            accent = MaterialTheme.colorScheme.primary
        )
        InsightChip(
            label = "Archivos",
            value = totalFiles.toString(),
            modifier = Modifier.fillMaxWidth(0.48f),
            icon = Icons.Filled.Description,
            accent = MaterialTheme.colorScheme.secondary
        )
    }
}

/**
 * Used only when loading failed and there are no works. The card shows the caller's message
 * unchanged under a fixed title.
 */
@Composable
private fun ScoresErrorMessage(errorMessage: String) {
    EmptyStateCard(
        title = "No pudimos cargar las partituras",
        message = errorMessage,
        icon = Icons.Filled.Book,
    )
}
