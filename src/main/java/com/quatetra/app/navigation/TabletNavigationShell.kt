package com.quatetra.app.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.state.AppUiState

/**
 * The tablet layout: a navigation rail with the bottom-bar destinations beside the content. The
 * toggle widens the rail into a panel that also lists the workspace's other destinations. There is
 * no central button here.
 */
@Composable
internal fun TabletNavigationShell(
    uiState: AppUiState,
    access: ShellAccess,
    content: AppDestinationContent,
    showChoirSwitcher: MutableState<Boolean>,
    onNavigate: (AppDestination) -> Unit,
    onBack: () -> Unit,
    onAttendanceMenu: () -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenPlans: () -> Unit,
    onDismissRecovery: () -> Unit,
) {
    val railExpanded = rememberSaveable { mutableStateOf(false) }
    val mainDestinations = uiState.availableDestinations.filter { it.showInBottomBar }
    val lockedStatus = stringResource(R.string.more_locked)
    // Each entry keeps its destination so the panel can mark the selected one.
    val secondaryEntries = buildList {
        val available = uiState.availableDestinations
        if (AppDestination.Choirs in available) {
            add(
                AppDestination.Choirs to MoreListEntry(
                    title = stringResource(R.string.more_choirs),
                    subtitle = stringResource(R.string.more_choirs_subtitle),
                    icon = AppDestination.Choirs.icon,
                    contentDescription = stringResource(R.string.more_choirs),
                    onClick = SelectChoirsAction(onNavigate),
                ),
            )
        }
        if (AppDestination.Attendance in available) {
            add(
                AppDestination.Attendance to MoreListEntry(
                    title = stringResource(R.string.more_attendance),
                    subtitle = stringResource(R.string.more_attendance_subtitle),
                    icon = AppDestination.Attendance.icon,
                    contentDescription = stringResource(R.string.more_attendance),
                    status = lockedStatus.takeIf { access.attendancePlanLocked },
                    onClick = onAttendanceMenu,
                ),
            )
        }
        if (AppDestination.Biblioteca in available) {
            add(
                AppDestination.Biblioteca to MoreListEntry(
                    title = stringResource(R.string.more_library),
                    subtitle = stringResource(R.string.more_library_subtitle),
                    icon = AppDestination.Biblioteca.icon,
                    contentDescription = stringResource(R.string.more_library),
                    onClick = onOpenLibrary,
                ),
            )
        }
        if (AppDestination.Profile in available) {
            add(
                AppDestination.Profile to MoreListEntry(
                    title = stringResource(R.string.more_profile),
                    subtitle = stringResource(R.string.more_profile_subtitle),
                    icon = AppDestination.Profile.icon,
                    contentDescription = stringResource(R.string.more_profile),
                    onClick = SelectProfileAction(onNavigate),
                ),
            )
        }
        if (AppDestination.Plans in available) {
            add(
                AppDestination.Plans to MoreListEntry(
                    title = stringResource(R.string.more_plans),
                    subtitle = stringResource(R.string.more_plans_subtitle),
                    icon = AppDestination.Plans.icon,
                    contentDescription = stringResource(R.string.more_plans),
                    onClick = OpenPlansAction(onOpenPlans),
                ),
            )
        }
        if (AppDestination.Metrics in available) {
            add(
                AppDestination.Metrics to MoreListEntry(
                    title = stringResource(R.string.more_metrics),
                    subtitle = stringResource(R.string.more_metrics_subtitle),
                    icon = AppDestination.Metrics.icon,
                    contentDescription = stringResource(R.string.more_metrics),
                    enabled = access.metricsTileEnabled,
                    status = lockedStatus.takeUnless { access.metricsTileEnabled },
                    onClick = if (access.metricsTileEnabled) SelectMetricsAction(onNavigate) else NoOpAction,
                ),
            )
        }
        if (AppDestination.Support in available) {
            add(
                AppDestination.Support to MoreListEntry(
                    title = stringResource(R.string.more_support),
                    subtitle = stringResource(R.string.more_support_subtitle),
                    icon = AppDestination.Support.icon,
                    contentDescription = stringResource(R.string.more_support),
                    onClick = SelectSupportAction(onNavigate),
                ),
            )
        }
    }

    Row(modifier = Modifier.fillMaxSize()) {
        if (railExpanded.value) {
            Surface(
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight(),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp,
            ) {
                Column(
                    modifier = Modifier
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    IconButton(onClick = RailToggleAction(railExpanded)) {
                        Icon(
                            Icons.AutoMirrored.Filled.MenuOpen,
                            contentDescription = stringResource(R.string.navigation_collapse_menu),
                        )
                    }
                    mainDestinations.forEach { destination ->
                        NavigationDrawerItem(
                            label = { Text(stringResource(destination.labelRes())) },
                            selected = destination == uiState.selectedDestination,
                            onClick = { onNavigate(destination) },
                            icon = { Icon(destination.icon, contentDescription = null) },
                        )
                    }
                    if (secondaryEntries.isNotEmpty()) {
                        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                        Text(
                            stringResource(R.string.more_section_workspace),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    secondaryEntries.forEach { (destination, entry) ->
                        NavigationDrawerItem(
                            label = {
                                Column {
                                    Text(entry.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        entry.subtitle,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            },
                            selected = destination == uiState.selectedDestination,
                            onClick = entry.onClick,
                            icon = { Icon(entry.icon, contentDescription = entry.contentDescription) },
                            badge = entry.status?.let { status -> { Text(status, style = MaterialTheme.typography.labelSmall) } },
                            modifier = Modifier.alpha(if (entry.enabled) 1f else 0.5f),
                        )
                    }
                }
            }
        } else {
            NavigationRail(
                header = {
                    IconButton(onClick = RailToggleAction(railExpanded)) {
                        Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.navigation_expand_menu))
                    }
                },
            ) {
                mainDestinations.forEach { destination ->
                    NavigationRailItem(
                        selected = destination == uiState.selectedDestination,
                        onClick = { onNavigate(destination) },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(stringResource(destination.labelRes()), maxLines = 1) },
                    )
                }
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            ShellTopBar(
                uiState = uiState,
                onOpenChoirSwitcher = ChoirSwitcherOpenAlternateAction(uiState.canSwitchChoir, showChoirSwitcher),
                onBack = onBack,
                onOpenProfile = OpenProfileAction(onNavigate),
            )
            ShellDestinationContent(
                uiState = uiState,
                content = content,
                onDismissRecovery = onDismissRecovery,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
