/*
 * Builds the More screen from permission flags and callbacks. MoreScreen assembles three groups of
 * MoreListEntry values during composition, MoreEntryRow draws each one, and MoreSectionTitle heads
 * the two scrolling groups. Whether a row is shown, dimmed, badged or routed to its callback is
 * all decided while the entries are built, so MoreEntryRow only reads the entry it is given. The
 * only local state is the About dialog flag: the About row sets it, and the dialog's dismiss and
 * close actions are handed the same holder.
 */
package com.quatetra.app.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.BuildConfig
import com.quatetra.app.R
import com.quatetra.app.screens.HideAboutQuatetraDialogAction
import com.quatetra.app.ui.components.ToneBadge

/**
 * The More screen (in navigation, beside MoreListEntry and MoreAboutDismissAction;
 * AppDestinationContent calls it without an import): the workspace's other modules as
 * MoreListEntry rows, a locked one marked and left closed, then support, About Quatetra and, kept
 * in view below the list, log out.
 */
@Composable
internal fun MoreScreen(
    canManageLibrary: Boolean,
    canOpenRepertoire: Boolean,
    showRepertoireOption: Boolean,
    canOpenTeam: Boolean,
    showMetricsOption: Boolean,
    metricsAccessEnabled: Boolean,
    choirAgendaAccessEnabled: Boolean,
    showPlansOption: Boolean,
    onOpenCoros: () -> Unit,
    onOpenRepertorio: () -> Unit,
    onOpenEventos: () -> Unit,
    onOpenScores: () -> Unit,
    onOpenMetricas: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenPerfil: () -> Unit,
    onOpenSoporte: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenBiblioteca: () -> Unit,
    onLogout: () -> Unit,
) {
    // rememberSaveable keeps the About dialog open across configuration changes and saved-state
    // restoration, where a plain remember would lose the flag.
    val showAboutQuatetraDialog = rememberSaveable { mutableStateOf(false) }
    // This text is read once and shared by every lockable entry. takeUnless yields it as the
    // status only when that entry's flag is false and yields null otherwise, so only locked rows
    // get a badge.
    val lockedStatus = stringResource(R.string.more_locked)
    // Entries are added in display order, so the order here is the order on screen. With
    // showRepertoireOption, canManageLibrary, showMetricsOption and showPlansOption all false, the
    // list holds four rows: team or choirs, agenda, messaging and profile.
    val workspaceEntries = buildList {
        // Both branches open onOpenCoros; canOpenTeam only swaps the title, subtitle and icon
        // between the team and choirs variants.
        add(
            if (canOpenTeam) {
                MoreListEntry(
                    title = stringResource(R.string.more_team),
                    subtitle = stringResource(R.string.more_team_subtitle),
                    icon = Icons.Filled.Groups,
                    contentDescription = stringResource(R.string.more_team),
                    onClick = onOpenCoros,
                )
            } else {
                MoreListEntry(
                    title = stringResource(R.string.more_choirs),
                    subtitle = stringResource(R.string.more_choirs_subtitle),
                    icon = Icons.Filled.Group,
                    contentDescription = stringResource(R.string.more_choirs),
                    onClick = onOpenCoros,
                )
            },
        )
        // Agenda is always listed. When choirAgendaAccessEnabled is false, the row is dimmed and
        // badged, and its click is NoOpAction instead of onOpenEventos.
        add(
            MoreListEntry(
                title = stringResource(R.string.more_agenda),
                subtitle = stringResource(R.string.more_agenda_subtitle),
                icon = Icons.Filled.CalendarMonth,
                contentDescription = stringResource(R.string.more_agenda),
                enabled = choirAgendaAccessEnabled,
                status = lockedStatus.takeUnless { choirAgendaAccessEnabled },
                onClick = if (choirAgendaAccessEnabled) onOpenEventos else NoOpAction,
            ),
        )
        // Two flags are involved. showRepertoireOption decides whether the row exists at all, and
        // canOpenRepertoire decides whether it is open or locked. A row that is shown but not
        // openable is dimmed and carries the locked badge.
        if (showRepertoireOption) {
            add(
                MoreListEntry(
                    title = stringResource(R.string.more_repertoire),
                    subtitle = stringResource(R.string.more_repertoire_subtitle),
                    icon = Icons.Filled.AutoStories,
                    contentDescription = stringResource(R.string.more_repertoire),
                    enabled = canOpenRepertoire,
                    status = lockedStatus.takeUnless { canOpenRepertoire },
                    onClick = if (canOpenRepertoire) onOpenRepertorio else NoOpAction,
                ),
            )
        }
        // Library has no locked state; without canManageLibrary it is simply left out.
        if (canManageLibrary) {
            add(
                MoreListEntry(
                    title = stringResource(R.string.more_library),
                    subtitle = stringResource(R.string.more_library_subtitle),
                    icon = Icons.Filled.LibraryMusic,
                    contentDescription = stringResource(R.string.more_library),
                    onClick = onOpenBiblioteca,
                ),
            )
        }
        // The messaging row routes to onOpenNotifications.
        add(
            MoreListEntry(
                title = stringResource(R.string.more_messaging),
                subtitle = stringResource(R.string.more_messaging_subtitle),
                icon = Icons.Filled.Forum,
                contentDescription = stringResource(R.string.more_messaging),
                onClick = onOpenNotifications,
            ),
        )
        // Same pattern as repertoire: showMetricsOption adds the row, and metricsAccessEnabled
        // unlocks it.
        if (showMetricsOption) {
            add(
                MoreListEntry(
                    title = stringResource(R.string.more_metrics),
                    subtitle = stringResource(R.string.more_metrics_subtitle),
                    icon = Icons.Filled.Insights,
                    contentDescription = stringResource(R.string.more_metrics),
                    enabled = metricsAccessEnabled,
                    status = lockedStatus.takeUnless { metricsAccessEnabled },
                    onClick = if (metricsAccessEnabled) onOpenMetricas else NoOpAction,
                ),
            )
        }
        add(
            MoreListEntry(
                title = stringResource(R.string.more_profile),
                subtitle = stringResource(R.string.more_profile_subtitle),
                icon = Icons.Filled.Person,
                contentDescription = stringResource(R.string.more_profile),
                onClick = onOpenPerfil,
            ),
        )
        // Plans is wrapped in OpenPlansAction, which forwards straight to onOpenPlans.
        if (showPlansOption) {
            add(
                MoreListEntry(
                    title = stringResource(R.string.more_plans),
                    subtitle = stringResource(R.string.more_plans_subtitle),
                    icon = Icons.Filled.Payments,
                    contentDescription = stringResource(R.string.more_plans),
                    onClick = OpenPlansAction(onOpenPlans),
                ),
            )
        }
    }
    // The support group is fixed: support, then About. About's subtitle formats
    // BuildConfig.VERSION_NAME into about_quatetra_version, the same string the dialog ends with.
    // Tapping About only sets the dialog flag and does not navigate.
    val supportEntries = listOf(
        MoreListEntry(
            title = stringResource(R.string.more_support),
            subtitle = stringResource(R.string.more_support_subtitle),
            icon = Icons.Filled.SupportAgent,
            contentDescription = stringResource(R.string.more_support),
            onClick = onOpenSoporte,
        ),
        MoreListEntry(
            title = stringResource(R.string.about_quatetra_title),
            subtitle = stringResource(R.string.about_quatetra_version, BuildConfig.VERSION_NAME),
            icon = Icons.Filled.Info,
            contentDescription = stringResource(R.string.about_quatetra_title),
            onClick = { showAboutQuatetraDialog.value = true },
        ),
    )
    // Logout is kept out of both lists so it can be drawn outside the scrolling column.
    val logoutEntry = MoreListEntry(
        title = stringResource(R.string.more_logout),
        subtitle = stringResource(R.string.more_logout_subtitle),
        icon = Icons.AutoMirrored.Filled.Logout,
        contentDescription = stringResource(R.string.more_logout),
        onClick = onLogout,
    )

    // The outer column fills the screen, and the inner one takes weight(1f) of it. The list
    // therefore scrolls within the height left after the divider and the logout row, which stay
    // pinned at the bottom.
    Column(modifier = Modifier.fillMaxSize()) {
        // weight comes before verticalScroll so the scroll container gets a bounded height.
        // padding comes after it, so the padding scrolls with the content instead of framing it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.more_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(R.string.more_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Section titles sit in the same column as the rows, so their own top padding adds to
            // the 4 dp spacing between items.
            MoreSectionTitle(stringResource(R.string.more_section_workspace))
            workspaceEntries.forEach { MoreEntryRow(it) }
            MoreSectionTitle(stringResource(R.string.more_section_support))
            supportEntries.forEach { MoreEntryRow(it) }
        }
        HorizontalDivider()
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            // The error color is passed as the accent, which tints the logout icon and its circle
            // instead of the primary default.
            MoreEntryRow(logoutEntry, accent = MaterialTheme.colorScheme.error)
        }
    }

    // The dialog is composed outside the layout column and only while the flag is true.
    // MoreAboutDismissAction and HideAboutQuatetraDialogAction both receive the holder that the
    // About row sets.
    if (showAboutQuatetraDialog.value) {
        AlertDialog(
            onDismissRequest = MoreAboutDismissAction(showAboutQuatetraDialog),
            icon = { Icon(Icons.Filled.Info, contentDescription = null) },
            title = { Text(stringResource(R.string.about_quatetra_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.about_quatetra_body_1))
                    Text(stringResource(R.string.about_quatetra_body_2))
                    Text(stringResource(R.string.about_quatetra_body_3))
                    Text(stringResource(R.string.about_quatetra_closing), fontWeight = FontWeight.SemiBold)
                    Text(
                        stringResource(R.string.about_quatetra_version, BuildConfig.VERSION_NAME),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = HideAboutQuatetraDialogAction(showAboutQuatetraDialog)) {
                    Text(stringResource(R.string.about_quatetra_close))
                }
            },
        )
    }
}

@Composable
private fun MoreSectionTitle(title: String) {
    // The 16 dp top padding separates each group from the rows above it; onSurfaceVariant with
    // labelLarge keeps headers quieter than the row titles.
    Text(
        title,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * One entry: a disabled one is dimmed and carries its status (Bloqueado) as a badge.
 */
@Composable
private fun MoreEntryRow(entry: MoreListEntry, accent: Color = MaterialTheme.colorScheme.primary) {
    // onClick is always entry.onClick and no enabled flag is passed, so a locked row can still be
    // tapped. What the tap does comes from the callback the entry was built with, and alpha 0.55
    // is the only dimming.
    Surface(
        onClick = entry.onClick,
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (entry.enabled) 1f else 0.55f),
        shape = MaterialTheme.shapes.large,
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 36 dp circle carries the entry's contentDescription in semantics, while the Icon
            // inside has null, so the description is exposed once. The circle's fill is the accent
            // at 12% alpha.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(accent.copy(alpha = 0.12f), CircleShape)
                    .semantics { contentDescription = entry.contentDescription },
                contentAlignment = Alignment.Center,
            ) {
                Icon(entry.icon, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
            }
            // weight(1f) gives the text all the width left after the icon and the optional badge.
            // Single-line ellipsis stops a long title from pushing the badge off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    entry.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // status is non-null only for locked entries (see lockedStatus), so only those rows
            // show this badge.
            entry.status?.let { ToneBadge(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
