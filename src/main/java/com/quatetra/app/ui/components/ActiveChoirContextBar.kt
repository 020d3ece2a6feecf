/*
 * Compose pieces for the active choir: a top bar that shows it and a bottom sheet that switches
 * it. The bar only reports taps through onOpenChoirSwitcher. Showing ChoirSwitcher is up to the
 * caller, which also supplies the formatted name and role label. The sheet reports the picked id
 * and then calls onDismiss, while activeChoirId and pendingChoirId decide which row is marked and
 * which shows progress. Neither function holds state of its own.
 */
package com.quatetra.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.Choir

/**
 * The shell's top bar: the active choir with its role, a green dot while a choir is active, and a
 * chevron when the choir can be switched. Tapping the choir opens the switcher only then.
 */
@Composable
internal fun ActiveChoirContextBar(
    activeChoir: Choir?,
    choirName: String,
    roleLabel: String,
    canSwitchChoir: Boolean,
    onOpenChoirSwitcher: () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
    ) {
        // Status bar inset padding keeps the row below the status bar, since the Surface may be
        // drawn behind it.
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null navigationIcon adds nothing, so the choir area starts at the leading edge.
            navigationIcon?.invoke()
            // weight(1f) gives this area the width left after the icon and actions, which pushes
            // the actions to the trailing edge. With canSwitchChoir false the click is disabled
            // rather than removed.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = canSwitchChoir, onClick = onOpenChoirSwitcher),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ChoirPhotoBadge(choir = activeChoir, size = 36.dp)
                // A weight with fill false lets the column shrink to its content but never grow
                // past the space left by the badge and chevron. Long names therefore ellipsize
                // instead of pushing the chevron out.
                Column(modifier = Modifier.weight(1f, fill = false)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The same non-filling weight on the name keeps room for the dot, which a
                        // long name would otherwise squeeze out.
                        Text(
                            choirName,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The dot fades in and out as the active choir appears or is cleared.
                        // ActiveChoirDot needs this AnimatedVisibility scope as its receiver.
                        AnimatedVisibility(visible = activeChoir != null) {
                            ActiveChoirDot()
                        }
                    }
                    Text(
                        roleLabel,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Shown under the same condition that enables the click, so the chevron appears
                // only when tapping works.
                if (canSwitchChoir) {
                    Icon(
                        Icons.Filled.ExpandMore,
                        contentDescription = stringResource(R.string.choirs_switch_action),
                    )
                }
            }
            // actions run in the outer RowScope, so they can use that row's weight and alignment
            // modifiers.
            actions()
        }
    }
}

/**
 * Bottom sheet listing the user's choirs. The active one is marked and cannot be picked again; a
 * choir being switched to shows a spinner. Picking a choir reports its id and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChoirSwitcher(
    choirs: List<Choir>,
    activeChoirId: Int,
    pendingChoirId: Int,
    onSelectChoir: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            Text(stringResource(R.string.choirs_title), style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.choirs_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LazyColumn(modifier = Modifier.padding(top = 8.dp, bottom = 24.dp)) {
            // Choirs with a resolved id of 0 or below are dropped. Resolved ids serve as
            // LazyColumn keys, which must be unique within the list.
            items(choirs.filter { it.resolvedId() > 0 }, key = { it.resolvedId() }) { choir ->
                val choirId = choir.resolvedId()
                val isActive = choirId == activeChoirId
                // A null name, or one that is blank after trimming, falls back to the
                // choirs_fallback_name string.
                ListItem(
                    headlineContent = {
                        Text(
                            choir.name?.trim()?.takeIf { it.isNotBlank() } ?: stringResource(R.string.choirs_fallback_name),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    supportingContent = { Text(choir.resolvedRoleLabel()) },
                    leadingContent = { ChoirPhotoBadge(choir = choir, size = 40.dp) },
                    trailingContent = when {
                        // Checked before the pending case, so a choir that is both active and
                        // pending shows the label, not the spinner.
                        isActive -> {
                            {
                                Surface(
                                    shape = CircleShape,
                                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                                ) {
                                    ActiveChoirLabel()
                                }
                            }
                        }
                        // A pendingChoirId or activeChoirId of 0 never matches, since listed ids
                        // are positive. Rows matching neither get no trailing content.
                        choirId == pendingChoirId -> {
                            { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) }
                        }
                        else -> null
                    },
                    modifier = Modifier.clickable(enabled = !isActive) {
                        // The id is reported first, then the sheet is asked to close without
                        // waiting for the switch. The active row's click is disabled, so that row
                        // never reports.
                        onSelectChoir(choirId)
                        onDismiss()
                    },
                )
            }
        }
    }
}
