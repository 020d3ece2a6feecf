/*
 * Renders a choir's library as a pull-to-refresh list of folders and loose works, where each row
 * offers a favorite star, a manage menu and inline icon actions. LibraryScreen gets a
 * LibraryViewModel, loads it when the choir or permission changes, and shows its toast messages.
 * It passes the collected state and the model's callbacks to LibraryWorkspaceScreen and to
 * LibraryManageSheetHost, which is stacked over the list. LibraryWorkspaceScreen filters folders
 * and unfoldered works by the search query, then shows either a single state panel or the grouped
 * rows. Each LibraryRow works out which actions apply from the item's score id, files, audio and
 * the caller's permissions, and LibraryInlineActions turns those flags into icon buttons.
 */
package com.quatetra.app.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatetra.app.R
import com.quatetra.app.library.LibraryUiState
import com.quatetra.app.library.LibraryViewModel
import com.quatetra.app.network.AppUrlResolver
import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.ui.components.MfStatusBadge
import com.quatetra.app.ui.components.MfStatusTone
import com.quatetra.app.ui.components.SectionHeader

@Composable
fun LibraryScreen(
    activeChoirId: Int,
    canManageLibrary: Boolean,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so
    // recompositions and key changes reuse the same model.
    val model: LibraryViewModel = viewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // is not read while the screen is in the background.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on both inputs, so a change of choir or permission cancels this effect and runs it
    // again. Without permission nothing is requested, and the list below shows the access-denied
    // panel.
    LaunchedEffect(activeChoirId, canManageLibrary) {
        if (canManageLibrary) {
            // The single-argument load is the initial fetch. The pull-to-refresh path below calls
            // load with true instead.
            model.load(activeChoirId)
        }
    }

    // Keyed on the message, so the effect runs again only when toastMessage changes to a different
    // value.
    LaunchedEffect(uiState.toastMessage) {
        val message = uiState.toastMessage

        // Null and blank messages are skipped, so an empty state after consumeToast shows nothing.
        if (!message.isNullOrBlank()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // Called after showing so the model can drop the message. The same text can then key
            // this effect again later.
            model.consumeToast()
        }
    }

    // The sheet host is the later child of the Box, so it is drawn above the workspace list.
    Box(modifier = Modifier.fillMaxSize()) {
        LibraryWorkspaceScreen(
            activeChoirId = activeChoirId,
            canManageLibrary = canManageLibrary,
            uiState = uiState,
            onQueryChange = model::setQuery,
            onFavoriteToggle = model::toggleFavorite,
            onRefresh = { model.load(activeChoirId, true) },
            onOpenViewer = onOpenViewer,
            onOpenAssignSheet = model::openAssignSheet,
            onOpenShareSheet = model::openShareSheet,
        )

        // Every sheet interaction goes straight to the model. The host only receives
        // uiState.manageSheet and renders whatever that value holds.
        LibraryManageSheetHost(
            state = uiState.manageSheet,
            onDismiss = model::dismissManageSheet,
            onAssignRepertoireChange = model::setAssignRepertoire,
            onAssignSendNotificationChange = model::setAssignSendNotification,
            onAssignSubmit = model::submitAssignSheet,
            onShareQueryChange = model::setShareQuery,
            onToggleShareUser = model::toggleShareUser,
            onShareSendNotificationChange = model::setShareSendNotification,
            onShareSubmit = model::submitShareSheet,
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun LibraryWorkspaceScreen(
    activeChoirId: Int,
    canManageLibrary: Boolean,
    uiState: com.quatetra.app.library.LibraryUiState,
    onQueryChange: (String) -> Unit,
    onFavoriteToggle: (Int) -> Unit,
    onRefresh: () -> Unit,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit,
    onOpenAssignSheet: (Int, String) -> Unit,
    onOpenShareSheet: (Int, String) -> Unit,
) {
    // The spinner follows uiState.isRefreshing rather than local state, so it stops only when the
    // model clears that flag.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = uiState.isRefreshing,
        onRefresh = onRefresh,
    )

    // Normalised once per composition, for example "  Ave Maria " becomes "ave maria". A blank
    // result disables filtering.
    val filteredQuery = uiState.query.trim().lowercase()
    // Folders keep only matching works; folders left empty are hidden.
    val visibleFolders = remember(uiState.folders, filteredQuery) {
        uiState.folders.mapNotNull { folder ->
            val works = folder.works().filter { item ->
                filteredQuery.isBlank() || item.searchText().lowercase().contains(filteredQuery)
            }
            // The copy clears obras and carries only the matching works in items. The list below
            // calls works() again on this copy.
            if (works.isEmpty()) null else folder.copy(obras = null, items = works)
        }
    }
    // Unfoldered works use the same case-insensitive substring match on searchText() as the folder
    // works.
    val visibleWithoutFolder = remember(uiState.withoutFolderItems, filteredQuery) {
        uiState.withoutFolderItems.filter { item ->
            filteredQuery.isBlank() || item.searchText().lowercase().contains(filteredQuery)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .pullRefresh(pullRefreshState),
    ) {
        // The large bottom content padding keeps the last rows scrollable clear of anything
        // overlaid at the bottom of the screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 18.dp, bottom = 132.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is added before any early return, so it appears in every state.
            item { LibraryScreenHeader() }

            // The checks run in a fixed order: permission, choir, loading, error, empty. Each
            // return@LazyColumn ends the builder, so no later items are added.
            if (!canManageLibrary) {
                item { LibraryStatePanel(stringResource(R.string.library_access_denied_subtitle)) }
                return@LazyColumn
            }
            // A non-positive choir id means no choir is active. The search field is not shown in
            // this case.
            if (activeChoirId <= 0) {
                item { LibraryStatePanel(stringResource(R.string.repertoire_no_choir_title)) }
                return@LazyColumn
            }

            // The search field is added before the loading check, so the query stays editable
            // while a load runs.
            item { LibraryWorkspaceSearchField(uiState = uiState, onQueryChange = onQueryChange) }

            if (uiState.isLoading) {
                item { LibraryStatePanel(stringResource(R.string.library_loading_title)) }
                return@LazyColumn
            }
            // The error card replaces the list only when nothing matches. If items are still
            // visible, the error is ignored here and the rows are shown.
            if (uiState.errorMessage != null && visibleFolders.isEmpty() && visibleWithoutFolder.isEmpty()) {
                item { LibraryWorkspaceErrorCard(uiState) }
                return@LazyColumn
            }
            // This also covers a query that filters out every work, not only an empty library.
            if (visibleFolders.isEmpty() && visibleWithoutFolder.isEmpty()) {
                item { LibraryStatePanel(stringResource(R.string.library_empty_title)) }
                return@LazyColumn
            }

            for (folder in visibleFolders) {
                // Folders without an id fall back to their display name. The "folder-" prefix
                // keeps these keys apart from the other item keys, because LazyColumn needs keys
                // that are unique across the whole list.
                item(key = "folder-${folder.id ?: folder.displayName()}") {
                    LibraryWorkspaceFolderHeader(folder)
                }
                items(
                    folder.works(),
                    key = LibraryWorkspaceFolderKey(folder),
                ) { item ->
                    LibraryRow(
                        item = item,
                        canToggleFavorite = uiState.canToggleFavorite,
                        canManageAssignments = uiState.canManageAssignments,
                        isFavoriteUpdating = uiState.favoriteMutationIds.contains(item.assignmentId()),
                        onFavoriteToggle = onFavoriteToggle,
                        onOpenViewer = onOpenViewer,
                        onOpenAssignSheet = onOpenAssignSheet,
                        onOpenShareSheet = onOpenShareSheet,
                    )
                }
            }

            if (visibleWithoutFolder.isNotEmpty()) {
                item(key = "without-folder-header") {
                    // WithoutFolderHeader returns a content block that is invoked with this item's
                    // LazyItemScope as its receiver.
                    WithoutFolderHeader(visibleWithoutFolder).invoke(this)
                }
                items(
                    visibleWithoutFolder,
                    key = WithoutFolderKey,
                ) { item ->
                    LibraryRow(
                        item = item,
                        canToggleFavorite = uiState.canToggleFavorite,
                        canManageAssignments = uiState.canManageAssignments,
                        isFavoriteUpdating = uiState.favoriteMutationIds.contains(item.assignmentId()),
                        onFavoriteToggle = onFavoriteToggle,
                        onOpenViewer = onOpenViewer,
                        onOpenAssignSheet = onOpenAssignSheet,
                        onOpenShareSheet = onOpenShareSheet,
                    )
                }
            }
        }

        // Declared after the list, so the indicator draws above the rows and stays pinned to the
        // top centre.
        PullRefreshIndicator(
            refreshing = uiState.isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun LibraryScreenHeader() {
    SectionHeader(
        title = stringResource(R.string.more_library),
        subtitle = stringResource(R.string.more_library_subtitle),
    )
}

/**
 * One-line panel that stands in for the list: no permission, no choir, loading or empty.
 */
@Composable
private fun LibraryStatePanel(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Builds an identity string, trying the strongest id first. Assignment id 42 gives
 * "assignment:42". With no assignment, score id 7 and a null repertoire_name give "score:7:".
 * Otherwise title, composer, URL and path are joined with "|" and lowercased.
 */
internal fun libraryItemStableKey(item: RepertoireItem): String {
    if (item.assignmentId() > 0) return "assignment:${item.assignmentId()}"
    val itemScoreId = item.scoreId()
    // The repertoire name is part of the key, so the same score listed under two repertoires
    // yields two keys.
    if (itemScoreId > 0) return "score:$itemScoreId:${item.repertoire_name.orEmpty()}"
    return listOf(item.displayTitle(), item.displayComposer(), item.absolute_url.orEmpty(), item.file_path.orEmpty())
        .joinToString(separator = "|")
        .lowercase()
}

@Composable
internal fun LibrarySectionHeader(title: String, count: Int) {
    // SpaceBetween pushes the title to the start and the count badge to the end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        MfStatusBadge(count.toString(), tone = MfStatusTone.Neutral)
    }
}

@Composable
private fun LibraryRow(
    item: RepertoireItem,
    canToggleFavorite: Boolean,
    canManageAssignments: Boolean,
    isFavoriteUpdating: Boolean,
    onFavoriteToggle: (Int) -> Unit,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit,
    onOpenAssignSheet: (Int, String) -> Unit,
    onOpenShareSheet: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    // The menu's open state is remembered per row composition. It is shared with the open, close
    // and menu-item actions that receive it.
    val menuExpanded = remember { mutableStateOf(false) }

    val scoreId = item.scoreId()
    // The manage menu needs the assignment permission and a real score id, because assign and
    // share are opened with that id.
    val showManageMenu = canManageAssignments && scoreId > 0
    // A score opens only if it has a PDF or is a live score. Audio alone enables only the mixer.
    val canOpenScore = scoreId > 0 && (item.hasPdf() || item.isLiveScoreKind())
    val canOpenMixer = scoreId > 0 && item.hasAudio()
    // Resolved from the first score file's display URL and recomputed only when item changes. No
    // file gives an empty string, which hides download and can hide share.
    val primaryScoreUrl = remember(item) {
        AppUrlResolver.resolve(item.scoreFiles().firstOrNull()?.displayUrl().orEmpty())
    }
    // can_favorite being null counts as allowed. Only an explicit false hides the star, and a
    // positive assignment id is still required.
    val canFavoriteItem = canToggleFavorite && item.assignmentId() > 0 && item.can_favorite != false

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
        shadowElevation = 0.dp,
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
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (canFavoriteItem) {
                        LibraryIconAction(
                            icon = Icons.Filled.Star,
                            contentDescription = if (item.is_favorite == true) {
                                stringResource(R.string.repertoire_remove_favorite)
                            } else {
                                stringResource(R.string.repertoire_mark_favorite)
                            },
                            selected = item.is_favorite == true,
                            enabled = !isFavoriteUpdating,
                            onClick = LibraryRowFavoriteToggleAction(onFavoriteToggle, item),
                        )
                    }
                    if (showManageMenu) {
                        Box {
                            IconButton(
                                onClick = LibraryRowOpenMenuAction(menuExpanded),
                                modifier = Modifier.size(34.dp),
                            ) {
                                // The icon sits in a Box with the DropdownMenu, so the menu is
                                // positioned relative to this button.
                                Icon(imageVector = Icons.Filled.MoreVert, contentDescription = stringResource(R.string.library_row_more))
                            }
                            DropdownMenu(
                                expanded = menuExpanded.value,
                                onDismissRequest = LibraryRowCloseMenuAction(menuExpanded),
                            ) {
                                LibraryRowMenuItems(onOpenAssignSheet, scoreId, item, menuExpanded, onOpenShareSheet)
                            }
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A live score shows only the live badge, even if it also has a PDF. The audio
                // badge is independent and can appear alongside either one.
                if (item.isLiveScoreKind()) {
                    MfStatusBadge(stringResource(R.string.product_live_score), tone = MfStatusTone.Warning)
                } else if (item.hasPdf()) {
                    MfStatusBadge(stringResource(R.string.repertoire_type_pdf), tone = MfStatusTone.Neutral)
                }
                if (item.hasAudio()) {
                    MfStatusBadge(stringResource(R.string.repertoire_filter_audio), tone = MfStatusTone.Success)
                }
                // A repertoire badge is added only for a non-blank name.
                item.repertoire_name?.takeIf { it.isNotBlank() }?.let { name ->
                    MfStatusBadge(name, tone = MfStatusTone.Primary)
                }
            }

            // Remembered on onOpenViewer and scoreId, so the same mixer action object is reused
            // across recompositions until either key changes.
            val onOpenMixer = remember(onOpenViewer, scoreId) {
                LibraryRowDawViewerAction(onOpenViewer, scoreId)
            }
            LibraryInlineActions(
                canOpenScore = canOpenScore,
                canOpenMixer = canOpenMixer,
                canDownload = primaryScoreUrl.isNotBlank(),
                canShare = showManageMenu || primaryScoreUrl.isNotBlank(),
                isLiveScore = item.isLiveScoreKind(),
                onOpenScore = LibraryRowViewerAction(item, onOpenViewer, scoreId),
                onOpenMixer = onOpenMixer,
                onDownload = LibraryRowDownloadAction(context, primaryScoreUrl, item),
                onShare = LibraryRowShareAction(showManageMenu, onOpenShareSheet, scoreId, item, context, primaryScoreUrl),
                onUnavailable = LibraryRowUnavailableAction(context),
            )
        }
    }
}

@Composable
internal fun LibraryInlineActions(
    canOpenScore: Boolean,
    canOpenMixer: Boolean,
    canDownload: Boolean,
    canShare: Boolean,
    isLiveScore: Boolean,
    onOpenScore: () -> Unit,
    onOpenMixer: () -> Unit,
    onDownload: () -> Unit,
    onShare: () -> Unit,
    onUnavailable: () -> Unit,
) {
    // The live-score label and the OpenInNew icon below are chosen together from isLiveScore. The
    // plain score uses the Visibility icon.
    val openLabel = stringResource(
        if (isLiveScore) R.string.repertoire_open_live_score else R.string.repertoire_open_score,
    )
    val mixerLabel = stringResource(R.string.repertoire_open_mixer)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons appear in a fixed order: mixer, open, download, share. Each one appears only
        // when its flag is true.
        if (canOpenMixer) {
            LibraryIconAction(
                icon = Icons.Filled.Tune,
                contentDescription = mixerLabel,
                selected = false,
                onClick = onOpenMixer,
            )
        }
        if (canOpenScore) {
            LibraryIconAction(
                icon = if (isLiveScore) Icons.AutoMirrored.Filled.OpenInNew else Icons.Filled.Visibility,
                contentDescription = openLabel,
                selected = false,
                onClick = onOpenScore,
            )
        }
        if (canDownload) {
            LibraryIconAction(
                icon = Icons.Filled.Download,
                contentDescription = stringResource(R.string.repertoire_download_score),
                selected = false,
                onClick = onDownload,
            )
        }
        if (canShare) {
            LibraryIconAction(
                icon = Icons.Filled.Share,
                contentDescription = stringResource(R.string.repertoire_share_score),
                selected = false,
                onClick = onShare,
            )
        }
        // If none of the four actions apply, a single open-work button calls onUnavailable, so
        // every row still has a tappable action.
        if (!canOpenScore && !canOpenMixer && !canDownload && !canShare) {
            LibraryIconAction(
                icon = Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = stringResource(R.string.library_open_work),
                selected = false,
                onClick = onUnavailable,
            )
        }
    }
}

/**
 * A tinted pill with an icon and a single-line label. The whole Surface is the click target, not
 * just the icon.
 */
@Composable
private fun LibraryTextAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Forwards unchanged to ScoreIconAction. In this file only the favorite star overrides the default
 * enabled = true.
 */
@Composable
private fun LibraryIconAction(
    icon: ImageVector,
    contentDescription: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    ScoreIconAction(icon, contentDescription, selected, enabled, onClick)
}
