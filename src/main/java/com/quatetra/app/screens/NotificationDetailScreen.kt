/*
 * Shows one notification in full, starting from the push target and replacing its fields with the
 * matching inbox item once a load finds a visible one. A keyed effect fetches the inbox, resolves
 * an invitation token and marks the notification read. Every displayed value prefers the inbox
 * item's field, then the target's field, then a string resource. The top-level functions
 * togglePin, scheduleJoinChoir and scheduleRejectInvitation run in the screen's remembered scope
 * and write its state only through setter lambdas. Because every state is keyed on the
 * notification id, opening another notification starts from fresh state.
 */
package com.quatetra.app.screens

import android.text.Html
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.Choir
import com.quatetra.app.push.NotificationIdRequest
import com.quatetra.app.push.NotificationInboxVisibility
import com.quatetra.app.push.NotificationItem
import com.quatetra.app.push.PushNotificationTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * currentUserId, userAccountCreatedAt and choirs are used only for the visibility check on the
 * inbox item. A change to any of them reruns the load effect. onJoinChoirWithInviteToken receives
 * the resolved token, and joining is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationDetailScreen(
    target: PushNotificationTarget,
    onBack: () -> Unit,
    onRefreshWorkspace: () -> Unit = {},
    onJoinChoirWithInviteToken: (String) -> Unit = {},
    currentUserId: Int = 0,
    userAccountCreatedAt: String? = null,
    choirs: List<Choir> = emptyList(),
) {
    // System back goes to the same onBack as the top bar button, so both exits behave alike.
    BackHandler(onBack = onBack)

    // Pin, join and reject coroutines run in this composition-bound scope and are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each state below uses the notification id as its remember key, so switching notifications
    // discards flags, messages, the loaded item and the token instead of carrying them over.
    var isMarkingRead by remember(target.notificationId) { mutableStateOf(false) }
    var markReadError by remember(target.notificationId) { mutableStateOf<String?>(null) }
    // A null pinned flag on the target counts as unpinned. The value is later overwritten by the
    // inbox item and by each pin response.
    var isPinned by remember(target.notificationId) { mutableStateOf(target.pinned == true) }
    var isUpdatingPin by remember(target.notificationId) { mutableStateOf(false) }
    var pinMessage by remember(target.notificationId) { mutableStateOf<String?>(null) }
    var pinError by remember(target.notificationId) { mutableStateOf<String?>(null) }
    var isRejectingInvitation by remember(target.notificationId) { mutableStateOf(false) }
    var rejectInvitationError by remember(target.notificationId) { mutableStateOf<String?>(null) }
    // The dialog flag starts true, but the dialog only appears once an invitation token is known.
    // After it is dismissed, the inline join and reject buttons take its place.
    var showInvitationDialog by remember(target.notificationId) { mutableStateOf(true) }
    // This stays null until the load finds a visible inbox item. While it is null, the screen
    // renders only the target's fields.
    var detailItem by remember(target.notificationId) { mutableStateOf<NotificationItem?>(null) }
    // Holds the token reported by the inbox item or the inbox response. When it is null, the token
    // is parsed from the body instead.
    var resolvedInvitationToken by remember(target.notificationId) { mutableStateOf<String?>(null) }

    // These strings are resolved here during composition because togglePin and the reject
    // coroutine run outside any composable and cannot call stringResource.
    val pinnedUpdatedText = stringResource(R.string.notification_pinned_message)
    val unpinnedUpdatedText = stringResource(R.string.notification_unpinned_message)
    val pinLimitReachedText = stringResource(R.string.notification_pin_limit_error)
    val pinGenericText = stringResource(R.string.notification_pin_generic_error)
    val pinActionText = stringResource(R.string.notification_pin_action)
    val unpinActionText = stringResource(R.string.notification_unpin_action)
    val markReadFallbackError = stringResource(R.string.notification_mark_read_error)
    val rejectInvitationFailedText = stringResource(R.string.app_state_invitation_reject_error)

    // Both values are keys, so each new message or error restarts the 3.2 second timer and cancels
    // the previous wait. Setting both back to null restarts the effect, but the guard then does
    // nothing.
    LaunchedEffect(pinMessage, pinError) {
        if (pinMessage != null || pinError != null) {
            delay(3_200)
            pinMessage = null
            pinError = null
        }
    }

    // A change to choirs or the user fields refetches the inbox, and a read target still skips the
    // mark-read call below.
    LaunchedEffect(target.notificationId, target.isRead, currentUserId, userAccountCreatedAt, choirs) {
        markReadError = null
        // Ids of zero or less skip the fetch and the mark-read call entirely, so the screen shows
        // only the push target.
        if (target.notificationId <= 0) {
            resolvedInvitationToken = null
            isMarkingRead = false
            return@LaunchedEffect
        }
        // The token is cleared before the network call so a token from an earlier run does not
        // survive a failed or changed lookup.
        resolvedInvitationToken = null
        // The fetch runs on the IO dispatcher. A null inbox leaves both the item and the
        // inbox-level token null, so only the body can yield a token.
        val inbox = withContext(Dispatchers.IO) { FetchReceivedNotificationCall(target)() }
        // The inbox item of this id is used only when NotificationInboxVisibility accepts it for this
        // user, account creation time and choirs. Otherwise the screen keeps showing the push
        // target's own fields.
        val inboxItem = inbox?.items()?.firstOrNull { it.id == target.notificationId }?.takeIf { item ->
            NotificationInboxVisibility.isVisibleForRecipient(
                item,
                currentUserId,
                userAccountCreatedAt,
                choirs,
            )
        }
        // If no visible item is found, detailItem and isPinned keep their earlier values for this
        // id rather than being cleared.
        if (inboxItem != null) {
            detailItem = inboxItem
            isPinned = inboxItem.resolvedPinned()
        }
        // The item's own token wins over the inbox-level one, and blank or whitespace-only tokens
        // count as absent. For example, an item token of " " with an inbox token of "abc" resolves
        // to "abc".
        resolvedInvitationToken = inboxItem?.invitation_token?.trim()?.takeIf { it.isNotEmpty() }
            ?: inbox?.invitation_token?.trim()?.takeIf { it.isNotEmpty() }
        // Only used to look for a token when neither the item nor the inbox supplied one.
        val bodyForToken = inboxItem?.body?.takeIf { it.isNotBlank() }
            ?: target.body?.takeIf { it.isNotBlank() }
        val invitationToken = resolvedInvitationToken
            ?: extractInvitationTokenFromBody(bodyForToken)
        // Either a trimmed, case-insensitive type of "invitation" or any found token marks the
        // notification as an invitation. So a "message" whose body contains "?token=xyz" is
        // treated as one.
        val isInvitation = target.type?.trim()?.equals("invitation", ignoreCase = true) == true ||
            !invitationToken.isNullOrBlank()

        // Invitations are not marked read on opening. They are marked read only when the user
        // joins or rejects, through tryMarkWorkspaceNotificationRead.
        if (target.isRead == true || isInvitation) {
            isMarkingRead = false
            return@LaunchedEffect
        }
        isMarkingRead = true
        runCatching {
            withContext(Dispatchers.IO) {
                MarkNotificationReadCall(target)()
            }
        }
            .onSuccess {
                // The caller is told to refresh only after the server accepted the read mark.
                onRefreshWorkspace()
            }
            .onFailure { throwable ->
                markReadError = when (throwable) {
                    is HttpException -> {
                        // An HTTP 400 is swallowed without any message. Other HTTP codes show the
                        // fallback text, and non-HTTP failures show their own message when it is
                        // not blank.
                        if (throwable.code() == 400) null else markReadFallbackError
                    }
                    else -> throwable.message?.takeIf { it.isNotBlank() } ?: markReadFallbackError
                }
            }
        // Runs after both the success and the failure branch, so the progress row always
        // disappears.
        isMarkingRead = false
    }

    // From here down, every displayed value prefers this item's field, then the target's field,
    // then a string resource.
    val displayItem = detailItem
    val displayTitle = displayItem?.title?.takeIf { it.isNotBlank() }
        ?: target.title?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.notification_fallback_title)
    val displayBody = displayItem?.body?.takeIf { it.isNotBlank() }
        ?: target.body?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.notification_empty_body)
    // The item's type or priority is used whenever it is non-null, even if blank, and the
    // localizer then maps it.
    val displayType = localizedNotificationType(displayItem?.type ?: target.type)
    val displayPriority = localizedNotificationPriority(
        displayItem?.priority ?: target.priority,
        displayItem?.priority_label ?: target.priorityLabel,
    )
    // The relative label comes first. Otherwise the first non-null of the sent and created times
    // is cut to its first 10 characters, which is the date part of an ISO timestamp. A blank
    // sent_at is still picked over created_at, because ?: only skips null.
    val displayDateLabel = displayItem?.relative_time_label?.takeIf { it.isNotBlank() }
        ?: target.relativeTimeLabel?.takeIf { it.isNotBlank() }
        ?: (displayItem?.sent_at ?: target.sentAt ?: displayItem?.created_at ?: target.createdAt).shortDate()
    // A missing or blank choir name shows the fallback choir label.
    val displayChoirName = notificationChoirLabel(displayItem?.resolvedChoirName() ?: target.choirName)
    // Blank parts are dropped before joining. The choir, type and priority always resolve to text,
    // so only the date can be missing, which gives "Choir · Type · Priority".
    val metadataLine = notificationMetadataLine(
        displayDateLabel,
        displayChoirName,
        displayType,
        displayPriority,
    )
    // Body HTML is reduced to plain text once and used both in the page and in the dialog.
    val plainDetailBody = plainTextContent(displayBody)
    // This is recomputed from state on every composition. Before the load finishes, a token parsed
    // from the target body can already show the dialog. A notification of type "invitation" with
    // no token found gets no join or reject actions.
    val invitationToken = resolvedInvitationToken?.takeIf { it.isNotBlank() }
        ?: extractInvitationTokenFromBody(displayItem?.body?.takeIf { it.isNotBlank() } ?: target.body)

    // The AlertDialog below is declared after the Scaffold inside this Box, separate from the
    // scrolling content.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.notification_detail_title)) },
                    navigationIcon = {
                        TextButton(onClick = onBack) {
                            Text(stringResource(R.string.notification_back_action))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = displayTitle,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The joined metadata is kept to one ellipsized line.
                Text(
                    text = metadataLine,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The label and highlight follow isPinned. The chip is disabled while a
                    // request runs, and togglePin checks the same flag as well.
                    CompactPinAction(
                        text = if (isPinned) unpinActionText else pinActionText,
                        enabled = !isUpdatingPin,
                        selected = isPinned,
                        onClick = {
                            togglePin(
                                target = target,
                                scope = scope,
                                requestedPinned = !isPinned,
                                isUpdatingPin = isUpdatingPin,
                                setUpdating = { isUpdatingPin = it },
                                setPinned = { isPinned = it },
                                setPinMessage = { pinMessage = it },
                                setPinError = { pinError = it },
                                pinnedUpdatedText = pinnedUpdatedText,
                                unpinnedUpdatedText = unpinnedUpdatedText,
                                pinLimitReachedText = pinLimitReachedText,
                                pinGenericText = pinGenericText,
                                setDetailItem = { detailItem = it },
                                getDetailItem = { detailItem },
                            )
                        },
                    )
                    // This small spinner is shown only while a pin request is in flight.
                    if (isUpdatingPin) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    }
                }
                pinMessage?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                pinError?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.58f),
                )
                // The full body has no line limit and scrolls with the column.
                Text(
                    text = plainDetailBody,
                    style = MaterialTheme.typography.bodyLarge,
                    lineHeight = 23.sp,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The inline actions appear only after the dialog is hidden, so the same buttons
                // are never shown twice.
                if (invitationToken != null && !showInvitationDialog) {
                    Spacer(Modifier.height(4.dp))
                    // Joining is disabled while a reject request runs, so the two actions cannot
                    // overlap.
                    Button(
                        onClick = {
                            scheduleJoinChoir(
                                scope = scope,
                                target = target,
                                onRefreshWorkspace = onRefreshWorkspace,
                                onJoinChoirWithInviteToken = onJoinChoirWithInviteToken,
                                inviteToken = invitationToken,
                                setShowInvitationDialog = { showInvitationDialog = it },
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isRejectingInvitation,
                    ) {
                        Text(stringResource(R.string.notification_invitation_continue_coros))
                    }
                    // A successful reject marks the notification read, refreshes and leaves the
                    // screen through onBack.
                    TextButton(
                        onClick = {
                            scheduleRejectInvitation(
                                scope = scope,
                                setRejecting = { isRejectingInvitation = it },
                                setRejectError = { rejectInvitationError = it },
                                target = target,
                                onRefreshWorkspace = onRefreshWorkspace,
                                onBack = onBack,
                                invitationToken = invitationToken,
                                rejectInvitationFailedMessage = rejectInvitationFailedText,
                                setShowInvitationDialog = { showInvitationDialog = it },
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isRejectingInvitation,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) {
                        Text(stringResource(R.string.notification_invitation_reject))
                    }
                    // The reject error is shown here and in the dialog, whichever is visible.
                    rejectInvitationError?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // This spinner row is shown only while a reject request is in flight.
                    if (isRejectingInvitation) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                            Text(
                                text = stringResource(R.string.choir_team_invite_submitting),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // This row is shown only while the load effect is marking the notification read.
                if (isMarkingRead) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                        Text(
                            text = stringResource(R.string.notification_updating_read_status),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Set only by the mark-read failure branch, and reset at the start of each load
                // run.
                markReadError?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        // Both tapping outside the dialog and tapping "later" only hide it. The token stays, so
        // the inline buttons take over.
        if (invitationToken != null && showInvitationDialog) {
            AlertDialog(
                onDismissRequest = { showInvitationDialog = false },
                confirmButton = {
                    Button(
                        onClick = {
                            scheduleJoinChoir(
                                scope = scope,
                                target = target,
                                onRefreshWorkspace = onRefreshWorkspace,
                                onJoinChoirWithInviteToken = onJoinChoirWithInviteToken,
                                inviteToken = invitationToken,
                                setShowInvitationDialog = { showInvitationDialog = it },
                            )
                        },
                        enabled = !isRejectingInvitation,
                    ) {
                        Text(stringResource(R.string.notification_invitation_continue_coros))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showInvitationDialog = false },
                        enabled = !isRejectingInvitation,
                    ) {
                        Text(stringResource(R.string.notification_invitation_later))
                    }
                },
                title = { Text(stringResource(R.string.notification_type_invitation)) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The preview is capped at 8 lines. The full text stays on the page behind
                        // the dialog.
                        Text(
                            text = plainDetailBody,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 8,
                            overflow = TextOverflow.Ellipsis,
                        )
                        rejectInvitationError?.let {
                            Text(
                                text = it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Reject sits inside the dialog text because the dismiss slot is already
                        // used for "later".
                        TextButton(
                            onClick = {
                                scheduleRejectInvitation(
                                    scope = scope,
                                    setRejecting = { isRejectingInvitation = it },
                                    setRejectError = { rejectInvitationError = it },
                                    target = target,
                                    onRefreshWorkspace = onRefreshWorkspace,
                                    onBack = onBack,
                                    invitationToken = invitationToken,
                                    rejectInvitationFailedMessage = rejectInvitationFailedText,
                                    setShowInvitationDialog = { showInvitationDialog = it },
                                )
                            },
                            enabled = !isRejectingInvitation,
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        ) {
                            Text(stringResource(R.string.notification_invitation_reject))
                        }
                    }
                },
            )
        }
    }
}

/**
 * Renders a small pin chip that is tinted with the primary color when selected and outlined
 * otherwise. When disabled, the icon and label drop to 42% alpha instead of using Material's
 * disabled colors.
 */
@Composable
private fun CompactPinAction(
    text: String,
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val contentColor = when {
        selected -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    val containerColor = if (selected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    val borderColor = if (selected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.32f)
    } else {
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f)
    }
    // The clip comes before clickable so the ripple stays inside the rounded 8dp shape that the
    // Surface draws.
    Surface(
        modifier = Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = containerColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon has no content description because the label text next to it already names
            // the action.
            Icon(
                imageVector = Icons.Filled.PushPin,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = contentColor.copy(alpha = if (enabled) 1f else 0.42f),
            )
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                color = contentColor.copy(alpha = if (enabled) 1f else 0.42f),
                maxLines = 1,
            )
        }
    }
}

/**
 * The isUpdatingPin argument is the value captured when the click was composed. All other screen
 * state is reached only through the setter and getter lambdas. Calling it while a request is in
 * flight, or with an id of zero or less, returns at once and changes nothing.
 */
internal fun togglePin(
    target: PushNotificationTarget,
    scope: CoroutineScope,
    requestedPinned: Boolean,
    isUpdatingPin: Boolean,
    setUpdating: (Boolean) -> Unit,
    setPinned: (Boolean) -> Unit,
    setPinMessage: (String?) -> Unit,
    setPinError: (String?) -> Unit,
    pinnedUpdatedText: String,
    unpinnedUpdatedText: String,
    pinLimitReachedText: String,
    pinGenericText: String,
    setDetailItem: (NotificationItem?) -> Unit,
    getDetailItem: () -> NotificationItem?,
) {
    if (isUpdatingPin || target.notificationId <= 0) return
    // The previous message and error are cleared before the request so a stale result is not shown
    // during the new one.
    setUpdating(true)
    setPinMessage(null)
    setPinError(null)
    scope.launch {
        withContext(Dispatchers.IO) {
            // The call runs on the IO dispatcher, and its returned result is then handled with
            // onSuccess and onFailure.
            pinNotificationCall(target, requestedPinned)
        }.onSuccess { response ->
            val isPinned = response.pinned ?: requestedPinned
            setPinned(isPinned)
            // The current item is read through the getter after the request, so a null item stays
            // null. A blank pinned_at from the response is stored as null.
            setDetailItem(getDetailItem()?.copy(pinned = isPinned, is_pinned = isPinned, pinned_at = response.pinned_at?.takeIf { value -> value.isNotBlank() }))
            // The server's message is preferred, and the local pinned or unpinned text is used
            // otherwise.
            setPinMessage(response.message?.takeIf { it.isNotBlank() } ?: if (isPinned) pinnedUpdatedText else unpinnedUpdatedText)
        }.onFailure { throwable ->
            val apiError = ApiClient.parseApiMessageError(throwable)
            // A 422 whose code is "pin_limit_reached" shows the limit text. A 422 with another
            // code but a message such as "Too many" shows that message. A 500 with nothing
            // parseable shows the generic text.
            val errorMessage = when {
                throwable is HttpException && throwable.code() == 422 && apiError?.code == "pin_limit_reached" -> pinLimitReachedText
                // A 422 without a readable message is treated as the pin limit.
                throwable is HttpException && throwable.code() == 422 && apiError?.message.isNullOrBlank() -> pinLimitReachedText
                else -> apiError?.message?.takeIf { it.isNotBlank() } ?: pinGenericText
            }
            setPinError(errorMessage)
        }
        // Runs after both branches so the chip is enabled again.
        setUpdating(false)
    }
}

/**
 * These steps run in this order: a best-effort read mark that ignores failures, hiding the dialog,
 * a workspace refresh, and then handing the token to the caller. No progress flag is set, so the
 * join button stays enabled meanwhile.
 */
internal fun scheduleJoinChoir(
    scope: CoroutineScope,
    target: PushNotificationTarget,
    onRefreshWorkspace: () -> Unit,
    onJoinChoirWithInviteToken: (String) -> Unit,
    inviteToken: String,
    setShowInvitationDialog: (Boolean) -> Unit,
) {
    scope.launch {
        tryMarkWorkspaceNotificationRead(target.notificationId)
        setShowInvitationDialog(false)
        onRefreshWorkspace()
        onJoinChoirWithInviteToken(inviteToken)
    }
}

/**
 * While the request runs, the join and reject buttons are disabled. Only success == true counts as
 * success, so false or null shows the server message or the fallback. A thrown error shows its own
 * message, or the fallback when that message is blank.
 */
internal fun scheduleRejectInvitation(
    scope: CoroutineScope,
    setRejecting: (Boolean) -> Unit,
    setRejectError: (String?) -> Unit,
    target: PushNotificationTarget,
    onRefreshWorkspace: () -> Unit,
    onBack: () -> Unit,
    invitationToken: String,
    rejectInvitationFailedMessage: String,
    setShowInvitationDialog: (Boolean) -> Unit,
) {
    scope.launch {
        setRejecting(true)
        setRejectError(null)
        try {
            // runCatching turns any exception from the request into the failure branch, so the
            // finally block is left to reset the rejecting flag.
            runCatching { ApiClient.rejectInvitation(invitationToken) }
                .onSuccess { response ->
                    if (response.success == true) {
                        tryMarkWorkspaceNotificationRead(target.notificationId)
                        setShowInvitationDialog(false)
                        onRefreshWorkspace()
                        onBack()
                    } else {
                        setRejectError(
                            response.message?.takeIf { it.isNotBlank() }
                                ?: rejectInvitationFailedMessage,
                        )
                    }
                }
                .onFailure { error ->
                    setRejectError(error.message?.takeIf { it.isNotBlank() } ?: rejectInvitationFailedMessage)
                }
        } finally {
            // Runs after success, after failure, and on cancellation, so the buttons cannot stay
            // disabled.
            setRejecting(false)
        }
    }
}

/**
 * This is a best-effort read mark used by join and reject. Ids of zero or less are skipped, and
 * any failure is swallowed so the next step still runs.
 */
private suspend fun tryMarkWorkspaceNotificationRead(notificationId: Int) {
    if (notificationId <= 0) return
    withContext(Dispatchers.IO) {
        runCatching {
            ApiClient.apiService.markNotificationRead(NotificationIdRequest(notificationId))
        }
    }
}

/**
 * The type is trimmed and lowercased before matching, so " Reminder " maps to the reminder text.
 * Null or unknown types get the unknown label.
 */
@Composable
private fun localizedNotificationType(type: String?): String = when (type?.trim()?.lowercase().orEmpty()) {
    "notice" -> stringResource(R.string.notification_type_notice)
    "reminder" -> stringResource(R.string.notification_type_reminder)
    "event_notice" -> stringResource(R.string.notification_type_event_notice)
    "message" -> stringResource(R.string.notification_type_message)
    "invitation" -> stringResource(R.string.notification_type_invitation)
    "repertoire" -> stringResource(R.string.notification_type_repertoire)
    "attendance" -> stringResource(R.string.notification_type_attendance)
    else -> stringResource(R.string.notification_type_unknown)
}

/**
 * A recognized priority key wins over the server label. An unknown key uses the server label, and
 * falls back to "normal" when that label is blank.
 */
@Composable
private fun localizedNotificationPriority(priority: String?, priorityLabel: String?): String = when (priority?.trim()?.lowercase().orEmpty()) {
    "normal" -> stringResource(R.string.notification_priority_normal)
    "urgent" -> stringResource(R.string.notification_priority_urgent)
    "low" -> stringResource(R.string.notification_priority_low)
    "high" -> stringResource(R.string.notification_priority_high)
    else -> priorityLabel?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.notification_priority_normal)
}

@Composable
private fun notificationChoirLabel(name: String?): String = name?.takeIf { it.isNotBlank() }
    ?: stringResource(R.string.notification_choir_fallback)

/**
 * Null and blank values are dropped before joining, so no empty separators appear.
 */
private fun notificationMetadataLine(vararg values: String?): String = values
    .filter { !it.isNullOrBlank() }
    .joinToString(" · ")

/**
 * Null becomes an empty string. Trimmed values of 10 characters or more keep only their first 10,
 * and shorter values are returned unchanged.
 */
private fun String?.shortDate(): String {
    val value = this?.trim().orEmpty()
    return if (value.length >= 10) value.take(10) else value
}

/**
 * HTML is converted in legacy mode, runs of spaces, tabs, vertical tabs, form feeds and carriage
 * returns become one space, and three or more newlines become two. For example, "a\r\n\n\n\nb"
 * first becomes "a \n\n\n\nb" and then "a \n\nb".
 */
private fun plainTextContent(value: String): String {
    return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
        .toString()
        .replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()
}

/** Extracts the `token` query parameter of an invitation link found in the notification body. */
private fun extractInvitationTokenFromBody(htmlOrText: String?): String? {
    // Null or blank input returns null. The regex takes the first "?token=" or "&token=", in any
    // case, and stops the value at &, quotes, angle brackets or whitespace. For example,
    // `join?a=1&token=abc123"` yields "abc123". The value is not URL-decoded.
    val raw = htmlOrText?.trim().orEmpty()
    if (raw.isEmpty()) return null
    return Regex("""[?&]token=([^&"'<>\s]+)""", RegexOption.IGNORE_CASE)
        .find(raw)
        ?.groupValues
        ?.getOrNull(1)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}
