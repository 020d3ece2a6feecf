/*
 * Renders a scrollable choir picker in Jetpack Compose: a header, optional top buttons, a card for
 * the choir whose id matches activeChoirId, and then a spinner, an error card, a divided list of
 * choir rows or an empty-state card. ChoirSelectionContent first passes the incoming list through
 * normalizeChoirs, which drops rows without a positive resolved id, merges duplicates through
 * mergeChoir and rewrites each is_active flag. Rows and buttons only report taps through
 * callbacks. The caller must feed back activeChoirId, pendingChoirId and leavingChoirId to move
 * rows into their active or busy states. SelectChoirScreen is a fixed setup with no top actions,
 * leave action or extra content.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatetra.app.R
import com.quatetra.app.network.Choir
import com.quatetra.app.ui.canonicalRoleCode
import com.quatetra.app.ui.components.ChoirPhotoBadge

/**
 * Fills ChoirSelectionContent from string resources and passes null for both top actions and for
 * extraContent. leaveActionLabel and onLeaveChoir stay at their null defaults, so no row on this
 * screen ever offers a leave button.
 */
@Composable
fun SelectChoirScreen(
    activeChoirId: Int,
    choirs: List<Choir>,
    pendingChoirId: Int,
    isLoading: Boolean,
    externalErrorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    onChoirSelected: (Int) -> Unit,
    onContinue: () -> Unit,
) {
    ChoirSelectionContent(
        title = stringResource(R.string.choirs_title),
        subtitle = stringResource(R.string.choirs_subtitle),
        activeChoirId = activeChoirId,
        pendingChoirId = pendingChoirId,
        choirs = choirs,
        isLoading = isLoading,
        errorMessage = externalErrorMessage,
        continueLabel = stringResource(R.string.choirs_continue),
        topActionLabel = null,
        onTopAction = null,
        secondaryTopActionLabel = null,
        onSecondaryTopAction = null,
        emptyTitle = stringResource(R.string.choirs_empty_title),
        emptyCopy = stringResource(R.string.choirs_empty_subtitle),
        onRetry = onRetry,
        onContinue = onContinue,
        onChoirSelected = onChoirSelected,
        extraContent = null,
    )
}

/**
 * Shared body for choir selection screens. Optional pieces come as label/callback pairs. A button
 * appears only when its label is non-blank and its callback is non-null, so passing just one half
 * of a pair hides it. pendingChoirId and leavingChoirId mark the row that shows a spinner while a
 * switch or leave is in progress.
 */
@Composable
fun ChoirSelectionContent(
    title: String,
    subtitle: String,
    activeChoirId: Int,
    pendingChoirId: Int,
    choirs: List<Choir>,
    isLoading: Boolean,
    errorMessage: String?,
    continueLabel: String?,
    topActionLabel: String?,
    onTopAction: (() -> Unit)?,
    secondaryTopActionLabel: String?,
    onSecondaryTopAction: (() -> Unit)?,
    emptyTitle: String,
    emptyCopy: String,
    onRetry: (() -> Unit)?,
    onContinue: (() -> Unit)?,
    onChoirSelected: (Int) -> Unit,
    extraContent: (@Composable ColumnScope.() -> Unit)?,
    bottomContentPadding: Dp = 0.dp,
    leaveActionLabel: String? = null,
    leavingChoirId: Int = 0,
    onLeaveChoir: ((Choir) -> Unit)? = null,
) {
    // Keyed on choirs and activeChoirId, so the merge and flag rewrite rerun only when the list or
    // the active id changes. Recompositions caused only by loading or error updates do not rerun
    // them.
    val normalizedChoirs = remember(choirs, activeChoirId) {
        normalizeChoirs(choirs, activeChoirId)
    }
    // Looks the card choir up by the raw activeChoirId, not by the id that normalizeChoirs may
    // infer. With activeChoirId 0, no current-choir card is shown, even when a single listed choir
    // comes back with is_active set to true.
    val currentChoir = normalizedChoirs.firstOrNull { it.resolvedId() == activeChoirId }

    // Both paddings sit inside verticalScroll, so they scroll with the content. The bottom inset
    // is 16.dp plus bottomContentPadding, e.g. 16 + 80 = 96.dp when the caller reserves room for
    // an 80.dp bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .padding(bottom = bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Medium,
        )

        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
        )

        // The row is emitted only if at least one label/callback pair is complete. An empty Row
        // would still take a 14.dp gap in the spaced column.
        if ((!topActionLabel.isNullOrBlank() && onTopAction != null) ||
            (!secondaryTopActionLabel.isNullOrBlank() && onSecondaryTopAction != null)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (!topActionLabel.isNullOrBlank() && onTopAction != null) {
                    OutlinedButton(
                        onClick = onTopAction,
                        shape = RoundedCornerShape(10.dp),
                    ) { Text(topActionLabel) }
                }

                if (!secondaryTopActionLabel.isNullOrBlank() && onSecondaryTopAction != null) {
                    OutlinedButton(
                        onClick = onSecondaryTopAction,
                        shape = RoundedCornerShape(10.dp),
                    ) { Text(secondaryTopActionLabel) }
                }
            }
        }

        // The current-choir card is drawn regardless of isLoading and errorMessage, so it stays
        // visible above the spinner or error card.
        if (currentChoir != null) {
            CurrentChoirCard(
                choir = currentChoir,
                continueLabel = continueLabel,
                onContinue = onContinue,
            )
        }

        when {
            // Branch order sets precedence. Loading hides any error and the list, and an error
            // hides the list even when choirs are present. The empty card shows only when nothing
            // is loading, there is no error and no choir survived normalization.
            isLoading -> CenterMessageCard {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            errorMessage != null -> ErrorMessageCard(
                message = errorMessage,
                onRetry = onRetry,
            )
            normalizedChoirs.isNotEmpty() -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // canLeave needs a leave callback and a role that canonicalRoleCode maps to
                    // CHORISTER. For any other role the row gets a null onLeave and draws no leave
                    // button.
                    normalizedChoirs.forEachIndexed { index, choir ->
                        val canLeave = onLeaveChoir != null &&
                            canonicalRoleCode(choir.role_label, choir.role) == "CHORISTER"
                        val onLeaveForChoir: (() -> Unit)? = if (canLeave) ({ onLeaveChoir?.invoke(choir) }) else null
                        // isActive compares each row against activeChoirId rather than reading the
                        // is_active flag set by normalizeChoirs. Busy states likewise come from
                        // matching pendingChoirId and leavingChoirId.
                        ChoirOptionCard(
                            choir = choir,
                            isActive = choir.resolvedId() == activeChoirId,
                            isLoading = choir.resolvedId() == pendingChoirId,
                            isLeaving = choir.resolvedId() == leavingChoirId,
                            leaveActionLabel = leaveActionLabel,
                            modifier = Modifier.fillMaxWidth(),
                            onSelect = {
                                val choirId = choir.resolvedId()
                                if (choirId > 0) {
                                    // Ids of zero or below are never forwarded, so tapping a row
                                    // whose resolved id is not positive does nothing.
                                    onChoirSelected(choirId)
                                }
                            },
                            onLeave = onLeaveForChoir,
                        )
                        // Dividers go only between rows. With three choirs, indices 0 and 1 get
                        // one each, and index 2, the lastIndex, gets none.
                        if (index < normalizedChoirs.lastIndex) {
                            HorizontalDivider(
                                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.22f),
                            )
                        }
                    }
                }
            }
            else -> CenterMessageCard {
                // In the empty state, emptyTitle sits above emptyCopy with an 8.dp spacer. Only
                // the copy is centred as text, while the surrounding column centres both blocks
                // horizontally.
                Text(
                    text = emptyTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = emptyCopy,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Invoked with the outer ColumnScope after the when block, so caller content always comes
        // last. It sits below whichever of the spinner, error, list or empty card was chosen.
        extraContent?.invoke(this)
    }
}

/**
 * Highlights the active choir with a 42.dp badge, a caption, its name and its role label. The
 * continue button shows only when continueLabel is non-blank and onContinue is non-null.
 */
@Composable
private fun CurrentChoirCard(
    choir: Choir,
    continueLabel: String?,
    onContinue: (() -> Unit)?,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChoirPhotoBadge(choir = choir, size = 42.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = stringResource(R.string.choirs_active_current),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // orEmpty followed by ifBlank sends null, empty and whitespace-only names all to
                // the fallback string. Long names wrap to two lines before ellipsizing.
                Text(
                    text = choir.name.orEmpty().ifBlank { stringResource(R.string.choirs_fallback_name) },
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = choir.resolvedRoleLabel(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (!continueLabel.isNullOrBlank() && onContinue != null) {
                OutlinedButton(
                    onClick = onContinue,
                    shape = RoundedCornerShape(9.dp),
                ) { Text(text = continueLabel) }
            }
        }
    }
}

/**
 * Shows a fixed heading above the caller's message. The retry button appears only when onRetry is
 * non-null, so passing null leaves no way to retry from this card.
 */
@Composable
private fun ErrorMessageCard(
    message: String,
    onRetry: (() -> Unit)?,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "No pudimos continuar",
                color = MaterialTheme.colorScheme.onErrorContainer,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            if (onRetry != null) {
                OutlinedButton(onClick = onRetry) { Text("Reintentar") }
            }
        }
    }
}

/**
 * Full-width card whose column centres the caller's content horizontally. It serves both the
 * loading spinner and the empty state.
 */
@Composable
private fun CenterMessageCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            content = content,
        )
    }
}

/**
 * One tappable choir row. The whole row is clickable only when the choir is neither active nor
 * busy, so tapping the active choir, or a row mid-switch or mid-leave, does nothing.
 */
@Composable
private fun ChoirOptionCard(
    choir: Choir,
    isActive: Boolean,
    isLoading: Boolean,
    isLeaving: Boolean,
    leaveActionLabel: String?,
    modifier: Modifier = Modifier,
    onSelect: () -> Unit,
    onLeave: (() -> Unit)?,
) {
    val titleColor = MaterialTheme.colorScheme.onSurface
    val metaColor = MaterialTheme.colorScheme.onSurfaceVariant
    val actionColor = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = !isActive && !isLoading && !isLeaving, onClick = onSelect)
            .padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChoirPhotoBadge(choir = choir, size = 36.dp)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = choir.name.orEmpty().ifBlank { stringResource(R.string.choirs_fallback_name) },
                style = MaterialTheme.typography.bodyMedium,
                color = titleColor,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = choir.resolvedRoleLabel(),
                style = MaterialTheme.typography.labelMedium,
                color = metaColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The leave button is disabled while the row is loading or leaving. Unlike the row
            // click, it stays enabled on the active choir.
            if (onLeave != null && !leaveActionLabel.isNullOrBlank()) {
                TextButton(
                    onClick = onLeave,
                    enabled = !isLoading && !isLeaving,
                    modifier = Modifier.height(28.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                ) {
                    Text(
                        text = leaveActionLabel,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // The busy state takes priority over the trailing label. While a switch or leave is
        // pending, the spinner replaces both the active marker and the switch action.
        if (isLoading || isLeaving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isActive) {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = actionColor,
                    )
                    Text(
                        text = stringResource(R.string.choirs_active_label),
                        style = MaterialTheme.typography.labelMedium,
                        color = actionColor,
                        fontWeight = FontWeight.Medium,
                    )
                } else {
                    Text(
                        text = stringResource(R.string.choirs_switch_action),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                    )
                    Icon(
                        imageVector = Icons.Filled.ChevronRight,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

/**
 * Collapses the list to one entry per positive resolved id, keeping first-seen order through the
 * linked map. Each returned entry gets is_active set to true only where its resolved id equals the
 * chosen active id, and false everywhere else.
 */
internal fun normalizeChoirs(
    source: List<Choir>,
    activeChoirId: Int,
): List<Choir> {
    val mergedByChoirId = linkedMapOf<Int, Choir>()

    source
        .filter { it.resolvedId() > 0 }
        .forEach { candidate ->
            val choirId = candidate.resolvedId()
            // A later duplicate merges into the earlier entry rather than replacing it, so the
            // entry keeps the position where its id first appeared. For example, ids [3, 5, 3]
            // give [3, 5], with the second 3's filled fields layered over the first.
            val current = mergedByChoirId[choirId]
            mergedByChoirId[choirId] = if (current == null) {
                candidate
            } else {
                mergeChoir(base = current, other = candidate)
            }
        }

    val merged = mergedByChoirId.values.toList()
    // With nothing left after filtering, an empty list is returned before any active id is chosen.
    if (merged.isEmpty()) return emptyList()

    // Active id precedence: an explicit positive activeChoirId wins even if no listed choir has
    // it, then the first choir already flagged is_active, then a lone choir. Otherwise 0 leaves
    // every choir inactive. For example, activeChoirId 0 with choir 4 (is_active false) and choir
    // 9 (is_active true) resolves to 9.
    val resolvedActiveId = when {
        activeChoirId > 0 -> activeChoirId
        merged.any { it.is_active == true } -> merged.firstOrNull { it.is_active == true }?.resolvedId() ?: 0
        merged.size == 1 -> merged.first().resolvedId()
        else -> 0
    }

    // copy overwrites every incoming is_active value, so source flags only matter through the
    // choice of the active id above.
    return merged.map { choir ->
        choir.copy(is_active = resolvedActiveId > 0 && choir.resolvedId() == resolvedActiveId)
    }
}

/**
 * Field-wise merge in which the later record wins only when it carries a value. Nullable fields
 * take other unless it is null, and string fields take other unless it is null or blank. For
 * example, base role_label "Tenor" with other role_label " " keeps "Tenor". A non-null other
 * permissions replaces base's value whole.
 */
private fun mergeChoir(base: Choir, other: Choir): Choir = base.copy(
    id = other.id ?: base.id,
    user_id = other.user_id ?: base.user_id,
    choir_id = other.choir_id ?: base.choir_id,
    coro_id = other.coro_id ?: base.coro_id,
    name = other.name.takeUnless { it.isNullOrBlank() } ?: base.name,
    logo = other.logo.takeUnless { it.isNullOrBlank() } ?: base.logo,
    logo_url = other.logo_url.takeUnless { it.isNullOrBlank() } ?: base.logo_url,
    created_at = other.created_at ?: base.created_at,
    membership_created_at = other.membership_created_at ?: base.membership_created_at,
    role = other.role.takeUnless { it.isNullOrBlank() } ?: base.role,
    role_label = other.role_label.takeUnless { it.isNullOrBlank() } ?: base.role_label,
    permissions = other.permissions ?: base.permissions,
    is_active = other.is_active ?: base.is_active,
)
