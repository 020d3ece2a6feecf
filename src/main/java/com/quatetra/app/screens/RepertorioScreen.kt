/*
 * Renders the active choir's repertoire screen and the pieces it is built from. RepertorioScreen
 * collects the view model's state and loads it when the choir or the lock changes. It then routes
 * that one state to the list, the scores screen or the audio screen, according to a section held
 * locally. RepertorioList turns the visible items into ordered, foldable groups inside a lazy
 * column; early returns stop it at the locked card or the no-choir card. The rows and bars below
 * only receive state and callbacks, and every change goes back through the view-model methods
 * passed down.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatetra.app.R
import com.quatetra.app.network.AppUrlResolver
import com.quatetra.app.network.CapabilityFeatureGate
import com.quatetra.app.network.RepertoireFilter
import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.RepertoireSortDirection
import com.quatetra.app.network.RepertoireUiState
import com.quatetra.app.repertoire.RepertoireViewModel
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.LoadingStateCard
import com.quatetra.app.ui.components.MfStatusBadge
import com.quatetra.app.ui.components.MfStatusTone

/**
 * The active choir's repertoire. The section row switches between the whole repertoire grouped by
 * repertoire (TODAS, or only live scores under MUSICXML), the scores list (PARTITURAS) and the
 * audio list (AUDIO and MEZCLA share one label and one list). A plan that locks the repertoire
 * shows only the locked card, and nothing is fetched.
 */
@Composable
fun RepertorioScreen(
    activeChoirId: Int,
    capabilityGate: CapabilityFeatureGate,
    initialSection: RepertorioSection,
    onOpenScoreViewer: (Int, ScoreViewerMode) -> Unit,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so it survives
    // recomposition and configuration changes.
    val model: RepertoireViewModel = viewModel()
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Read on every recomposition; the effect below restarts whenever this value flips.
    val locked = capabilityGate.isPremiumLocked()
    // The stored section is where the screen opens; a tap on the section row changes it locally.
    var section by rememberSaveable(initialSection) { mutableStateOf(initialSection) }

    // Keyed by choir and lock: switching choir reloads, and an unlock triggers the first load.
    // While locked, nothing is requested.
    LaunchedEffect(activeChoirId, locked) {
        if (!locked) model.load(activeChoirId)
    }

    // The repertoire picked in the filter bar, if any; the headers show its name.
    val activeRepertoire = (uiState.filter as? RepertoireFilter.Repertoire)?.let { filter ->
        uiState.repertoires.firstOrNull { it.stableFilterKey() == filter.key }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // When locked, the section row is hidden and the first branch below shows the list, which
        // stops at the locked card.
        if (!locked) {
            RepertorioSectionRow(section = section, onSectionSelected = { section = it })
        }
        Box(modifier = Modifier.weight(1f)) {
            when {
                // The lock test comes first, so a saved PARTITURAS or audio section cannot get
                // past the locked card.
                locked || section == RepertorioSection.TODAS || section == RepertorioSection.MUSICXML -> RepertorioList(
                    activeChoirId = activeChoirId,
                    capabilityGate = capabilityGate,
                    section = section,
                    uiState = uiState,
                    activeRepertoire = activeRepertoire,
                    onSearchQueryChange = model::setQuery,
                    onFilterSelected = model::setFilter,
                    onSortToggle = model::toggleSort,
                    onFavoriteToggle = model::toggleFavorite,
                    onOpenViewer = onOpenScoreViewer,
                )

                // The scores screen receives only items that have a score document. Its
                // switch-to-audio callback sets MEZCLA, which shares the audio chip with AUDIO.
                section == RepertorioSection.PARTITURAS -> ScoresScreen(
                    activeChoirId = activeChoirId,
                    activeRepertoire = activeRepertoire,
                    items = uiState.visibleItems.filter { it.hasScoreDocument() },
                    isLoading = uiState.isLoading,
                    errorMessage = uiState.errorMessage,
                    canManageScores = false,
                    onSwitchToAudio = { section = RepertorioSection.MEZCLA },
                    onOpenViewer = onOpenScoreViewer,
                )

                else -> AudioScreen(
                    activeChoirId = activeChoirId,
                    items = uiState.visibleItems,
                    isLoading = uiState.isLoading,
                    errorMessage = uiState.errorMessage,
                    onOpenViewer = onOpenScoreViewer,
                )
            }
        }
    }
}

/**
 * Lays out the column in a fixed order: the title, then either the locked card or the no-choir
 * card (each of which ends the list), then search and the filter bar, then one of loading, error,
 * empty or the groups. Loading takes precedence over an error. An error card appears only when no
 * item is visible, so items already in the state stay listed when an error message also exists.
 */
@Composable
private fun RepertorioList(
    activeChoirId: Int,
    capabilityGate: CapabilityFeatureGate,
    section: RepertorioSection,
    uiState: RepertoireUiState,
    activeRepertoire: com.quatetra.app.network.ChoirRepertoireItem?,
    onSearchQueryChange: (String) -> Unit,
    onFilterSelected: (RepertoireFilter) -> Unit,
    onSortToggle: () -> Unit,
    onFavoriteToggle: (Int) -> Unit,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit,
) {
    // Groups start expanded; the set holds the keys of the folded ones, per choir.
    val collapsedKeys = remember(activeChoirId) { CollapsedKeysInitializer() }
    // Read here because stringResource is composable and cannot run inside remember. It is also a
    // key, so the groups rebuild when this text changes.
    val withoutRepertoire = stringResource(R.string.repertoire_without_repertoire)
    // Under MUSICXML only live-score works remain, and every other section keeps all visible
    // items. Recomputed only when the state or the section changes.
    val visibleItems = remember(uiState, section) {
        uiState.visibleItems.filter { section != RepertorioSection.MUSICXML || it.isLiveScoreKind() }
    }
    // One group per repertoire key, in the order of the choir's repertoires; works without a
    // repertoire come last. The fold toggle is offered only when there is more than one group.
    val groups = remember(visibleItems, uiState.repertoires, withoutRepertoire) {
        // Works with a null repertoire_key share the "none" group. groupBy keeps keys in the order
        // they first appear.
        val byKey = visibleItems.groupBy { it.repertoire_key ?: "none" }
        val known = uiState.repertoires.map { it.stableFilterKey() }
        // Known keys come first, in the order of uiState.repertoires, followed by leftover keys in
        // first-seen order. Example: repertoires keyed a and b, with items keyed b, none and a,
        // give the order a, b, none.
        val orderedKeys = known.filter { it in byKey } + byKey.keys.filter { it !in known }
        orderedKeys.map { key ->
            val works = byKey.getValue(key)
            // The title falls back from the repertoire's name, to the first non-blank
            // repertoire_name among its works, to the localized "without repertoire" text.
            RepertorioGroupSection(
                filterKey = key,
                title = uiState.repertoires.firstOrNull { it.stableFilterKey() == key }?.name
                    ?: works.firstNotNullOfOrNull { it.repertoire_name?.takeIf(String::isNotBlank) }
                    ?: withoutRepertoire,
                works = works,
                showExpandToggle = byKey.size > 1,
            )
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 14.dp, bottom = 132.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title row is always first, even in the locked and no-choir cases.
        item { RepertorioTitleItem(activeRepertoire).invoke(this) }

        // The locked card replaces everything below it; return@LazyColumn ends only the list
        // builder, not the composable.
        if (capabilityGate.isPremiumLocked()) {
            item { RepertorioLockedItem(capabilityGate).invoke(this) }
            return@LazyColumn
        }
        // A choir id of zero or less counts as no choir, so search and filters are not offered.
        if (activeChoirId <= 0) {
            // Empty state shown when the user has no choir.
            item {
                EmptyStateCard(
                    stringResource(R.string.repertoire_no_choir_title),
                    stringResource(R.string.repertoire_no_choir_subtitle),
                    icon = Icons.Filled.Groups
                )
            }
            return@LazyColumn
        }

        // Search and the filter bar stay visible during loading, error and empty states, so the
        // user can change the query or filter from any of them.
        item { RepertorioSearchItem(uiState, onSearchQueryChange).invoke(this) }
        item { RepertorioFilterBarItem(uiState, onFilterSelected, onSortToggle).invoke(this) }

        when {
            // Loading state shown while the repertoire is fetched.
            uiState.isLoading -> item {
                LoadingStateCard(
                    stringResource(R.string.repertoire_loading_title),
                    stringResource(R.string.repertoire_loading_subtitle)
                )
            }
            uiState.errorMessage != null && visibleItems.isEmpty() -> item { RepertorioErrorItem(uiState).invoke(this) }
            // Reached when there is no error and nothing survives the query, the filter or the
            // MUSICXML narrowing.
            visibleItems.isEmpty() -> item { RepertorioEmptyItem(uiState).invoke(this) }
            else -> groups.forEach { sec ->
                if (sec.showExpandToggle) {
                    // The header key carries a "group-" prefix, so it has a different form from
                    // the row keys that RepertorioSectionItemKey builds.
                    item(key = "group-${sec.filterKey}") { RepertorioGroupHeaderItem(sec, collapsedKeys).invoke(this) }
                }
                // A folded group keeps its header but emits no rows.
                if (sec.filterKey !in collapsedKeys.value) {
                    // One key builder per group, reused by every row's key lambda in that group.
                    val sectionItemKey = RepertorioSectionItemKey(sec)
                    // Stable keys let the lazy list keep each row's state and position when the
                    // order or filter changes.
                    items(count = sec.works.size, key = { index -> sectionItemKey(sec.works[index]) }) { index ->
                        RepertorioLibraryItemContent(sec.works, uiState, onFavoriteToggle, onOpenViewer).invoke(this, index)
                    }
                }
            }
        }
    }
}

/**
 * One chip per section label; AUDIO and MEZCLA share theirs, so the chip is selected for both.
 */
@Composable
private fun RepertorioSectionRow(section: RepertorioSection, onSectionSelected: (RepertorioSection) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // distinctBy keeps the first entry of each label in declaration order. Tapping a shared
        // chip therefore sends whichever of AUDIO and MEZCLA is declared first.
        RepertorioSection.entries.distinctBy { it.labelRes }.forEach { entry ->
            FilterChip(
                selected = entry.labelRes == section.labelRes,
                onClick = { onSectionSelected(entry) },
                label = { Text(stringResource(entry.labelRes)) },
            )
        }
    }
}

/**
 * A controlled field: it shows query exactly as given and only reports edits, so typed text
 * appears once the caller passes the new query back.
 */
@Composable
internal fun RepertorioSearchField(query: String, onQueryChange: (String) -> Unit) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.repertoire_search_placeholder)) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(9.dp),
    )
}

/**
 * Filter chips (all, favourites, each repertoire) and the A-Z / Z-A sort toggle.
 */
@Composable
internal fun RepertorioFilterBar(
    uiState: RepertoireUiState,
    onFilterSelected: (RepertoireFilter) -> Unit,
    onSortToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FilterChip(
            selected = uiState.filter == RepertoireFilter.All,
            onClick = { onFilterSelected(RepertoireFilter.All) },
            label = { Text(stringResource(R.string.repertoire_filter_all)) },
        )
        FilterChip(
            selected = uiState.filter == RepertoireFilter.Favorites,
            onClick = { onFilterSelected(RepertoireFilter.Favorites) },
            label = { Text(stringResource(R.string.repertoire_filter_favorites)) },
            leadingIcon = { Icon(Icons.Filled.Star, contentDescription = null) },
        )
        // Each chip builds its filter from stableFilterKey, the same key RepertorioScreen matches
        // to find the active repertoire, so the selected chip and the header name agree. A null
        // name shows an empty label.
        uiState.repertoires.forEach { repertoire ->
            val filter = RepertoireFilter.Repertoire(repertoire.stableFilterKey())
            FilterChip(
                selected = uiState.filter == filter,
                onClick = { onFilterSelected(filter) },
                label = { Text(repertoire.name.orEmpty()) },
            )
        }
        // The label shows the current direction, A-Z while ascending and Z-A otherwise; the flip
        // itself happens in onSortToggle.
        TextButton(onClick = onSortToggle) {
            Text(
                stringResource(
                    if (uiState.sortDirection == RepertoireSortDirection.ASC) R.string.repertoire_sort_az else R.string.repertoire_sort_za,
                ),
            )
        }
    }
}

/**
 * The whole row is the click target. The count shows as a neutral badge, and the arrow points up
 * while the group is expanded.
 */
@Composable
internal fun RepertorioGroupHeaderRow(title: String, count: Int, expanded: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(top = 4.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        MfStatusBadge(count.toString(), tone = MfStatusTone.Neutral)
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One work of the repertoire: title, subtitle, favourite star, badges and the same inline actions
 * as a library row. The section narrows the actions: the audio sections open only the mixer, the
 * score sections only the score.
 */
@Composable
internal fun RepertorioLibraryRow(
    item: RepertoireItem,
    section: RepertorioSection,
    canToggleFavorite: Boolean,
    isFavoriteUpdating: Boolean,
    onFavoriteToggle: (Int) -> Unit,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit,
) {
    val context = LocalContext.current
    val scoreId = item.scoreId()
    // TODAS is neither an audio section nor a score section, so both the score action and the
    // mixer action remain possible there.
    val audioSection = section == RepertorioSection.AUDIO || section == RepertorioSection.MEZCLA
    val scoreSection = section == RepertorioSection.PARTITURAS || section == RepertorioSection.MUSICXML
    // A score opens only with a positive score id and either a PDF or a live score. Example: in
    // TODAS, an item with score id 7, a PDF and audio can open both the score and the mixer; under
    // AUDIO, only the mixer.
    val canOpenScore = !audioSection && scoreId > 0 && (item.hasPdf() || item.isLiveScoreKind())
    val canOpenMixer = !scoreSection && scoreId > 0 && item.hasAudio()
    // Only the first score file's display URL is resolved, and only again when item changes.
    // Download and share are offered only when the result is not blank.
    val primaryScoreUrl = remember(item) {
        AppUrlResolver.resolve(item.scoreFiles().firstOrNull()?.displayUrl().orEmpty())
    }
    // A null can_favorite counts as allowed. Only an explicit false, a non-positive assignment id
    // or a caller without the right hides the star.
    val canFavoriteItem = canToggleFavorite && item.assignmentId() > 0 && item.can_favorite != false

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = item.displayTitle(),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        text = item.librarySubtitle(stringResource(R.string.repertoire_available_active_choir)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // While an update is in flight the star stays visible but disabled, so repeated
                // taps cannot send overlapping toggles.
                if (canFavoriteItem) {
                    ScoreIconAction(
                        icon = Icons.Filled.Star,
                        contentDescription = if (item.is_favorite == true) {
                            stringResource(R.string.repertoire_remove_favorite)
                        } else {
                            stringResource(R.string.repertoire_mark_favorite)
                        },
                        selected = item.is_favorite == true,
                        enabled = !isFavoriteUpdating,
                        onClick = RepertorioLibraryRowFavoriteToggle(onFavoriteToggle, item),
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The live-score badge takes precedence over the PDF badge; the audio badge is
                // independent of both.
                if (item.isLiveScoreKind()) {
                    MfStatusBadge(stringResource(R.string.product_live_score), tone = MfStatusTone.Warning)
                } else if (item.hasPdf()) {
                    MfStatusBadge(stringResource(R.string.repertoire_type_pdf), tone = MfStatusTone.Neutral)
                }
                if (item.hasAudio()) {
                    MfStatusBadge(stringResource(R.string.repertoire_filter_audio), tone = MfStatusTone.Success)
                }
            }
            // Download and share are enabled by the same non-blank primary URL that their
            // callbacks receive. The score and mixer flags come from the section rules above.
            LibraryInlineActions(
                canOpenScore = canOpenScore,
                canOpenMixer = canOpenMixer,
                canDownload = primaryScoreUrl.isNotBlank(),
                canShare = primaryScoreUrl.isNotBlank(),
                isLiveScore = item.isLiveScoreKind(),
                onOpenScore = LibraryRowViewerAction(item, onOpenViewer, scoreId),
                onOpenMixer = LibraryRowDawViewerAction(onOpenViewer, scoreId),
                onDownload = RepertorioLibraryRowDownloadAction(context, primaryScoreUrl, item),
                onShare = RepertorioLibraryRowShare(context, item, primaryScoreUrl),
                onUnavailable = LibraryRowUnavailableAction(context),
            )
        }
    }
}
