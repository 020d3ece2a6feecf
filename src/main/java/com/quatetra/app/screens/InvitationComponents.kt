/*
 * Draws the choir invitation screens in Compose: a detailed preview panel, an accept/reject button
 * row, and a "Mis invitaciones" card that lists invitations. The card picks one of three bodies
 * (loading text, a plain message, or the list), and each list entry renders its own header, status
 * line, voice chips and action row. In the preview panel, the caller owns the chosen voice and
 * receives changes through onVoiceSelected, while each list entry keeps its own saveable choice
 * and hands it upward through onAccept. The same acceptance rule applies in both places: the
 * status must allow actions, nothing may be busy, and either no voice is needed or a positive
 * voice id is chosen. A helper at the end picks which text to show for a server response.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.network.ChoirInviteVoiceOption
import com.quatetra.app.network.InvitationDto
import com.quatetra.app.network.invitationAllowsActions
import com.quatetra.app.network.invitationStatusMessage
import com.quatetra.app.ui.components.MediaPhotoBadge

/**
 * Stateless panel that keeps no state of its own. The highlighted chip is always selectedVoiceId
 * as given, so the caller must store the id it receives from onVoiceSelected, or a tap shows no
 * change. showTitle hides only the small "Invitacion a coro" label.
 */
@Composable
fun InvitationPreviewPanel(
    invitation: InvitationDto,
    selectedVoiceId: Int?,
    onVoiceSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.62f),
        shape = RoundedCornerShape(18.dp)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MediaPhotoBadge(
                    url = invitation.resolvedLogoUrl(),
                    name = invitation.resolvedChoirName(),
                    seed = null,
                    size = 42.dp,
                    contentDescription = "Logo del coro"
                )
                // The weight(1f) column takes the width left over after the badge, so long choir
                // names and role labels end in an ellipsis instead of pushing the badge aside.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    if (showTitle) {
                        Text(
                            text = "Invitacion a coro",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Text(
                        text = invitation.resolvedChoirName(),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "Rol: ${invitation.resolvedRoleLabel()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MediaPhotoBadge(
                    url = invitation.resolvedInviterImageUrl(),
                    name = invitation.resolvedInviterName(),
                    seed = null,
                    size = 34.dp,
                    contentDescription = "Imagen del director"
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp)
                ) {
                    Text(
                        text = invitation.resolvedInviterName(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "Director que invita",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // The status row is always shown. The expiry and creation rows appear only when the
            // trimmed text is non-blank, so a value of "  " produces no row. These values are
            // shown exactly as received, with no date formatting.
            InvitationMetaRow(label = "Estado", value = invitationStatusMessage(invitation.normalizedStatus()))
            invitation.expires_at?.trim()?.takeIf { it.isNotBlank() }?.let { expiresAt ->
                InvitationMetaRow(label = "Vence", value = expiresAt)
            }
            invitation.created_at?.trim()?.takeIf { it.isNotBlank() }?.let { createdAt ->
                InvitationMetaRow(label = "Creada", value = createdAt)
            }

            // When a voice is required but voice_options is null, the list becomes empty. The
            // "Selecciona tu voz" heading then still shows, but with no chips under it.
            if (invitation.requiresVoiceSelection()) {
                Text(
                    text = "Selecciona tu voz",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface
                )
                InvitationVoiceSelector(
                    options = invitation.voice_options ?: emptyList(),
                    selectedVoiceId = selectedVoiceId,
                    onVoiceSelected = onVoiceSelected
                )
            }
        }
    }
}

/**
 * Both buttons share one busy flag, so while busy both are disabled and both read "Procesando...".
 * The user cannot tell which action is in progress from the labels.
 */
@Composable
fun InvitationActionRow(
    invitation: InvitationDto,
    isBusy: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    modifier: Modifier = Modifier,
    selectedVoiceId: Int? = null
) {
    val normalizedStatus = invitation.normalizedStatus()
    // A missing voice counts as 0 and only ids above 0 count as chosen. Example: the status allows
    // actions, the row is not busy and a voice is required. With selectedVoiceId null, (null ?: 0)
    // > 0 is false and Accept stays off; after picking voice 3 it turns on. Without a voice
    // requirement, the voice id plays no part.
    val canAccept = invitationAllowsActions(normalizedStatus) &&
        !isBusy &&
        (!invitation.requiresVoiceSelection() || (selectedVoiceId ?: 0) > 0)
    // Rejecting never needs a voice, so Reject can be enabled while Accept is still waiting for a
    // choice.
    val canReject = invitationAllowsActions(normalizedStatus) && !isBusy
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = onReject,
            modifier = Modifier.weight(1f),
            enabled = canReject
        ) {
            Text(if (isBusy) "Procesando..." else "Rechazar")
        }
        Button(
            onClick = onAccept,
            modifier = Modifier.weight(1f),
            enabled = canAccept
        ) {
            Text(if (isBusy) "Procesando..." else "Aceptar")
        }
    }
}

/**
 * The caller supplies every piece of state here. Accept and reject come back with the tapped
 * InvitationDto, and accept also carries the voice id chosen in that entry, or null.
 */
@Composable
fun MyInvitationsSection(
    invitations: List<InvitationDto>,
    isLoading: Boolean,
    message: String?,
    busyInvitationId: Int?,
    onRetry: () -> Unit,
    onAccept: (InvitationDto, Int?) -> Unit,
    onReject: (InvitationDto) -> Unit,
    modifier: Modifier = Modifier
) {
    // Nothing is drawn, not even the card or the Verificar button, when loading has ended with an
    // empty list and a null or blank message. Example: isLoading false, no invitations, message ""
    // hides the whole section.
    if (!isLoading && invitations.isEmpty() && message.isNullOrBlank()) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(22.dp),
        tonalElevation = 1.dp
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Group,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = "Mis invitaciones",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Verificar only forwards to onRetry and is disabled while isLoading is true, so
                // the caller decides what a retry does.
                OutlinedButton(
                    onClick = onRetry,
                    enabled = !isLoading
                ) {
                    Text("Verificar")
                }
            }

            // Loading takes priority even when invitations are already present. The message is
            // shown only for an empty list, and once the list has entries any message is not
            // displayed.
            if (isLoading) {
                Text(
                    text = "Buscando invitaciones pendientes...",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else if (invitations.isEmpty() && !message.isNullOrBlank()) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Only the entry whose id equals busyInvitationId shows the busy state. All other
                // entries keep their buttons enabled when their own rule allows it.
                invitations.forEachIndexed { index, dto ->
                    InvitationListItem(
                        dto = dto,
                        isBusy = busyInvitationId == dto.id,
                        onAccept = InvitationAcceptAction(onAccept, dto),
                        onReject = InvitationRejectAction(onReject, dto)
                    )
                    // Dividers go between entries, not after the last one: three invitations
                    // produce two dividers.
                    if (index < invitations.lastIndex) {
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InvitationListItem(
    dto: InvitationDto,
    isBusy: Boolean,
    onAccept: (Int?) -> Unit,
    onReject: () -> Unit
) {
    // The choice survives recomposition and configuration changes, and resets when dto.id or
    // resolvedVoiceId changes. The starting value is resolvedVoiceId if it is above 0. Otherwise
    // it is the stableId of the first option with is_default == true, if that is above 0, else
    // null. Example: resolvedVoiceId 0 with options [id 5 not default, id 7 default] starts at 7.
    var selectedVoiceId by rememberSaveable(dto.id, dto.resolvedVoiceId()) {
        mutableStateOf(
            dto.resolvedVoiceId()?.takeIf { it > 0 }
                ?: dto.voice_options
                    ?.firstOrNull { it.is_default == true }
                    ?.stableId()
                    ?.takeIf { it > 0 }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MediaPhotoBadge(
                url = dto.resolvedLogoUrl(),
                name = dto.resolvedChoirName(),
                seed = null,
                size = 42.dp,
                contentDescription = "Logo del coro"
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = dto.resolvedChoirName(),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "${dto.resolvedInviterName()} / ${dto.resolvedRoleLabel()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            MediaPhotoBadge(
                url = dto.resolvedInviterImageUrl(),
                name = dto.resolvedInviterName(),
                seed = null,
                size = 32.dp,
                contentDescription = "Imagen del director"
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Shows "Vence: <date>" when an expiry is present. Otherwise it falls back to the
            // status message, so this line is never empty when invitationStatusMessage returns
            // text.
            Text(
                text = dto.expires_at?.trim()?.takeIf { it.isNotBlank() }?.let { "Vence: $it" }
                    ?: invitationStatusMessage(dto.normalizedStatus()),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Shows the normalized status code itself, with underscores turned into spaces, next
            // to the friendlier message on the left.
            Text(
                text = dto.normalizedStatus().replace('_', ' '),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1
            )
        }

        if (dto.requiresVoiceSelection()) {
            // Chip taps write straight into this entry's saved state. That recomposes both the
            // chips and the action row below with the new choice.
            InvitationVoiceSelector(
                options = dto.voice_options ?: emptyList(),
                selectedVoiceId = selectedVoiceId,
                onVoiceSelected = { selectedVoiceId = it }
            )
        }

        // The accept lambda reads selectedVoiceId when the button is clicked, so the latest chip
        // choice is sent. The same value is also passed in to decide whether Accept is enabled.
        InvitationActionRow(
            invitation = dto,
            isBusy = isBusy,
            onAccept = { onAccept(selectedVoiceId) },
            onReject = onReject,
            selectedVoiceId = selectedVoiceId
        )
    }
}

/**
 * The label keeps its natural width and the weighted value fills the rest, wrapping to at most two
 * lines before ending in an ellipsis.
 */
@Composable
private fun InvitationMetaRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Chips are stacked vertically, one per option. A chip is selected when its stableId equals
 * selectedVoiceId, so two options sharing an id would highlight together.
 */
@Composable
private fun InvitationVoiceSelector(
    options: List<ChoirInviteVoiceOption>,
    selectedVoiceId: Int?,
    onVoiceSelected: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Options whose stableId is 0 or below are never offered. A tap can therefore only produce
        // a positive id, which matches the > 0 test that enables Accept.
        options.filter { it.stableId() > 0 }.forEach { option ->
            FilterChip(
                selected = selectedVoiceId == option.stableId(),
                onClick = { onVoiceSelected(option.stableId()) },
                label = {
                    Text(
                        text = option.label(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            )
        }
    }
}

// Prefers the server's message, then the status text, then the given fallback. A missing or
// unknown status has no text of its own: invitationStatusMessage gives it the generic one.
fun responseMessage(response: ChoirInviteResponse, fallback: String): String =
    response.message?.trim()?.takeIf { it.isNotBlank() }
        ?: invitationStatusMessage(response.status).takeIf { it != invitationStatusMessage(null) }
        ?: fallback
