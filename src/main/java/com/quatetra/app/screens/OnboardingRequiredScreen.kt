/*
 * Builds the screen for a signed-in user who has no choir yet, offering to create one or to join
 * one with an invitation code. OnboardingRequiredScreen owns all UI state as remembered
 * MutableState holders. It hands them, with a coroutine scope and the suspend server callbacks, to
 * small action objects and to InviteCodeSection, which reads and renders them. applyInviteResponse
 * writes one server answer into the response, message and voice states. The create flow sits in a
 * separate dialog that reuses the caller's loading and error values.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ChoirInviteResponse
import com.quatetra.app.network.invitationAllowsActions

/**
 * The gate for a signed-in user without a choir: create the first one (the suggested name is
 * prefilled) or join one with an invitation code (validate, pick a voice, accept or reject). A
 * pending invitation from a link fills the code and opens the join section. An accepted or
 * rejected invitation consumes the pending token (onClearInvite); an accepted one also refreshes
 * the workspace (onRetry).
 */
@Composable
fun OnboardingRequiredScreen(
    userName: String,
    suggestedName: String,
    pendingInviteToken: String?,
    loading: Boolean,
    errorMessage: String?,
    onCreateChoir: (String) -> Unit,
    onValidateInvite: suspend (String) -> ChoirInviteResponse,
    onAcceptInvite: suspend (String, Int?) -> ChoirInviteResponse,
    onRejectInvite: suspend (String) -> ChoirInviteResponse,
    onClearInvite: () -> Unit,
    onRetry: () -> Unit,
    onSignOut: () -> Unit,
) {
    // Action objects use this scope to run the suspend invite callbacks, so work still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // These holders use plain remember with no keys, so they survive recomposition but are rebuilt
    // from their defaults after a configuration change or after the screen leaves composition.
    val showCreateDialog = remember { mutableStateOf(false) }
    val showInviteSection = remember { mutableStateOf(false) }
    val inviteToken = remember { mutableStateOf("") }
    val inviteResponse = remember { mutableStateOf<ChoirInviteResponse?>(null) }
    val inviteMessage = remember { mutableStateOf<String?>(null) }
    val selectedVoiceId = remember { mutableStateOf<Int?>(null) }
    val onboardingError = remember { mutableStateOf<String?>(null) }
    val isValidatingInvite = remember { mutableStateOf(false) }
    val isAcceptingInvite = remember { mutableStateOf(false) }
    val isRejectingInvite = remember { mutableStateOf(false) }
    // A fresh instance is built on every recomposition around the same holders, and the text field
    // and the link effect both use it. A linked code therefore goes through the same path as a
    // typed one, with access to the response, message, voice and error states.
    val onInviteTokenChanged = OnInviteTokenChanged(inviteToken, inviteResponse, inviteMessage, selectedVoiceId, onboardingError)

    // A token that arrives from a link replaces whatever was typed and opens the join section.
    LaunchedEffect(pendingInviteToken) {
        // The effect reruns only when pendingInviteToken changes, so the same token arriving twice
        // fills the field once. A null, empty or whitespace-only token does nothing, and one like
        // " AB12 " is used as "AB12".
        pendingInviteToken?.trim()?.takeIf { it.isNotEmpty() }?.let { token ->
            onInviteTokenChanged(token)
            // Nothing in this file sets the flag back to false except the join toggle.
            showInviteSection.value = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A blank name hides the line instead of leaving an empty gap.
        if (userName.isNotBlank()) {
            Text(
                text = userName,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            text = stringResource(R.string.choirs_empty_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = stringResource(R.string.choirs_empty_subtitle),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
        )
        // The same loading flag also disables the create button and the retry button, and it is
        // passed to the create dialog.
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The card is shown only for a non-null, non-blank message, and retry goes straight to
        // onRetry.
        if (!errorMessage.isNullOrBlank()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(text = errorMessage, color = MaterialTheme.colorScheme.onErrorContainer)
                    OutlinedButton(onClick = onRetry, enabled = !loading) {
                        Text(stringResource(R.string.common_retry))
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The create button only opens the dialog; the choir name is entered and sent there
            // through onCreateChoir.
            Button(
                onClick = { showCreateDialog.value = true },
                enabled = !loading,
                shape = RoundedCornerShape(10.dp),
            ) { Text(stringResource(R.string.choirs_create_action)) }
            // Unlike create, the join toggle stays enabled while loading, so the code section can
            // be opened at any time.
            OutlinedButton(
                onClick = ToggleInviteSectionAction(showInviteSection),
                shape = RoundedCornerShape(10.dp),
            ) { Text(stringResource(R.string.choirs_join_action)) }
        }

        if (showInviteSection.value) {
            // The three actions are rebuilt on every recomposition, but they always get the same
            // remembered holders, so their state carries over.
            InviteCodeSection(
                inviteToken = inviteToken,
                onInviteTokenChanged = onInviteTokenChanged,
                inviteResponse = inviteResponse,
                inviteMessage = inviteMessage,
                selectedVoiceId = selectedVoiceId,
                onboardingError = onboardingError,
                isValidatingInvite = isValidatingInvite,
                isAcceptingInvite = isAcceptingInvite,
                isRejectingInvite = isRejectingInvite,
                onValidate = ValidateInviteAction(
                    scope, inviteToken, onboardingError, onValidateInvite, isValidatingInvite,
                    inviteResponse, inviteMessage, selectedVoiceId,
                ),
                onAccept = AcceptInviteClick(
                    scope, inviteToken, onboardingError, onAcceptInvite, onClearInvite, onRetry,
                    isAcceptingInvite, selectedVoiceId, inviteResponse, inviteMessage,
                ),
                onReject = RejectInviteClick(
                    scope, inviteToken, onboardingError, onRejectInvite, onClearInvite,
                    isRejectingInvite, inviteResponse, inviteMessage, selectedVoiceId,
                ),
            )
        }

        TextButton(
            onClick = onSignOut,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text(stringResource(R.string.more_logout)) }
    }

    // The dialog is drawn outside the scrolling Column, and in this file only its onDismiss sets
    // the flag back to false.
    if (showCreateDialog.value) {
        CreateChoirDialog(
            suggestedName = suggestedName,
            isLoading = loading,
            errorMessage = errorMessage,
            onCreateChoir = onCreateChoir,
            onDismiss = { showCreateDialog.value = false },
        )
    }
}

/**
 * The code field, its validation, and once a valid invitation is shown, its voice choice with
 * reject and accept. Accept needs an actionable invitation and, where it asks for one, a voice.
 */
@Composable
private fun InviteCodeSection(
    inviteToken: MutableState<String>,
    onInviteTokenChanged: (String) -> Unit,
    inviteResponse: MutableState<ChoirInviteResponse?>,
    inviteMessage: MutableState<String?>,
    selectedVoiceId: MutableState<Int?>,
    onboardingError: MutableState<String?>,
    isValidatingInvite: MutableState<Boolean>,
    isAcceptingInvite: MutableState<Boolean>,
    isRejectingInvite: MutableState<Boolean>,
    onValidate: () -> Unit,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // Any request in flight locks the field and all three buttons, so these controls can never
    // start a second validate, accept or reject while one is running.
    val isBusy = isValidatingInvite.value || isAcceptingInvite.value || isRejectingInvite.value
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(22.dp),
        tonalElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = inviteToken.value,
                onValueChange = onInviteTokenChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.choirs_join_action)) },
                singleLine = true,
                enabled = !isBusy,
            )
            Button(onClick = onValidate, enabled = !isBusy) {
                ValidateButtonLabel(isValidatingInvite)
            }
            // A local error is shown above the server message, and both can be visible at once.
            onboardingError.value?.let { error ->
                Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            inviteMessage.value?.let { message ->
                Text(text = message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // A missing response, or a response with no item, hides the voice picker and both
            // action buttons.
            val invitation = inviteResponse.value?.item()
            // Only statuses that invitationAllowsActions accepts show the picker and buttons; for
            // any other status only the message text remains.
            if (invitation != null && invitationAllowsActions(invitation.normalizedStatus())) {
                InvitationPreviewPanel(
                    invitation = invitation,
                    selectedVoiceId = selectedVoiceId.value,
                    onVoiceSelected = OnVoiceSelected(selectedVoiceId),
                )
                // A missing voice counts as 0. So an invitation that requires a voice, with
                // selectedVoiceId null or 0, keeps accept disabled, while a selected voice 3
                // enables it. An invitation that needs no voice is acceptable whenever nothing is
                // busy.
                val canAccept = !isBusy &&
                    (!invitation.requiresVoiceSelection() || (selectedVoiceId.value ?: 0) > 0)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Reject does not depend on the voice choice, only on nothing being busy.
                    OutlinedButton(
                        onClick = onReject,
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy,
                    ) { RejectButtonLabel(isRejectingInvite) }
                    Button(
                        onClick = onAccept,
                        modifier = Modifier.weight(1f),
                        enabled = canAccept,
                    ) { AcceptButtonLabel(isAcceptingInvite) }
                }
            }
        }
    }
}

/**
 * Shows an invitation answer: the invitation itself and its message. A voice already chosen is
 * kept; with none, the invitation's own voice or its default option is preselected.
 */
internal fun applyInviteResponse(
    inviteResponse: MutableState<ChoirInviteResponse?>,
    inviteMessage: MutableState<String?>,
    selectedVoiceId: MutableState<Int?>,
    resp: ChoirInviteResponse,
) {
    // The whole answer is kept, and InviteCodeSection derives the invitation from it through
    // item().
    inviteResponse.value = resp
    inviteMessage.value = responseMessage(resp, "")
    val invitation = resp.item()
    // A voice above 0 is kept, and null or 0 counts as no choice. With no choice, an invitation
    // whose resolvedVoiceId is 5 gets 5. If that is null or 0, the first option with is_default ==
    // true supplies its stableId when above 0. Otherwise the value becomes null, and it is also
    // null when the answer has no item.
    if ((selectedVoiceId.value ?: 0) <= 0) {
        selectedVoiceId.value = invitation?.resolvedVoiceId()?.takeIf { it > 0 }
            ?: invitation?.voice_options
                ?.firstOrNull { it.is_default == true }
                ?.stableId()
                ?.takeIf { it > 0 }
    }
}
