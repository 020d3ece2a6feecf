/*
 * Shows the notification inbox and runs its row actions. NotificationInboxScreen holds the list,
 * unread count, filter, busy ids and action messages in remembered state. It reloads through a
 * LaunchedEffect keyed on choir, filter, user and a refresh tick, then renders either
 * NotificationDetailScreen for an opened target or the header, filter chips and rows. Each row
 * action takes that state as parameters: it returns early for an id of 0 or below or one already
 * busy, marks the id busy and clears both messages. It then runs its request on Dispatchers.IO in
 * the given scope, patches the list and count locally, and clears the busy mark.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quatetra.app.R
import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.Choir
import com.quatetra.app.push.DynamicCueMemory
import com.quatetra.app.push.NotificationIdRequest
import com.quatetra.app.push.NotificationInboxVisibility
import com.quatetra.app.push.NotificationItem
import com.quatetra.app.push.PushNotificationTarget
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.LoadingStateCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The received notices of the active choir (and the global ones) that this recipient may see, with
 * the All / Pinned / Unread / Archived filters, the unread count and the row actions (pin, mark
 * read, archive, delete with undo). Opening a row hands its target to [onOpenNotificationDetail];
 * the inbox shows the detail itself only when no such callback handles it.
 */
@Composable
fun NotificationInboxScreen(
    activeChoirId: Int,
    currentUserId: Int,
    currentUserAccountCreatedAt: String?,
    choirs: List<Choir>,
    onOpenOwnershipSettings: () -> Unit,
    onOpenNotificationDetail: (PushNotificationTarget) -> Unit,
    onJoinChoirWithInviteToken: (String) -> Unit,
) {
    // Row actions launch in this scope, so a request still running is cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the choir: switching choirs starts with an empty list and a zero count until the
    // new load finishes, while the filter, busy ids and messages carry over.
    val notifications = remember(activeChoirId) { mutableStateOf<List<NotificationItem>>(emptyList()) }
    val unreadCount = remember(activeChoirId) { mutableStateOf(0) }
    val selectedFilter = remember { mutableStateOf(NotificationInboxFilter.All) }
    // Holds the ids with a request in flight; every action checks it first, so a second tap on the
    // same row is ignored until the first request finishes.
    val busyNotificationIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // While this holds a target, the screen shows the detail view instead of the list.
    val openedTarget = remember { mutableStateOf<PushNotificationTarget?>(null) }
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val actionErrorMessage = remember { mutableStateOf<String?>(null) }
    // Bumping this value forces a reload, since it is a key of the load effect.
    val refreshTick = remember { mutableIntStateOf(0) }
    // True from the start, so the first frame shows the loading card rather than the empty card.
    val isLoading = remember { mutableStateOf(true) }
    // Holds only the last load failure and is cleared on the next success.
    val loadError = remember { mutableStateOf<String?>(null) }

    // Resolved up front because stringResource is composable, and the action functions run in
    // coroutines where it cannot be called.
    val inboxErrorText = stringResource(R.string.notification_inbox_error)
    val pinnedMessage = stringResource(R.string.notification_pinned_message)
    val unpinnedMessage = stringResource(R.string.notification_unpinned_message)
    val pinLimitMessage = stringResource(R.string.notification_pin_limit_error)
    val pinGenericError = stringResource(R.string.notification_pin_generic_error)
    val markReadError = stringResource(R.string.notification_mark_read_error)
    val deleteErrorMessage = stringResource(R.string.notification_delete_error)
    val deleteMessage = stringResource(R.string.notification_deleted_message)
    val undoLabel = stringResource(R.string.score_viewer_undo)
    val restoreErrorMessage = stringResource(R.string.notification_restore_error)
    val restoreMessage = stringResource(R.string.notification_restored_message)

    // Reloads on a choir or filter change and on every refresh tick. Rows already shown stay on
    // screen while a reload runs.
    LaunchedEffect(activeChoirId, selectedFilter.value, refreshTick.intValue, currentUserId) {
        // Drives the header spinner and, when no rows are visible, the loading card.
        isLoading.value = true
        // A choir id of 0 or below is passed as null, and the selected filter goes along as state.
        loadNotificationResult(activeChoirId.takeIf { it > 0 }, selectedFilter)
            .onSuccess { response ->
                val items = NotificationInboxVisibility.filterNotificationsForRecipient(
                    response.items(),
                    currentUserId,
                    currentUserAccountCreatedAt,
                    choirs,
                )
                // Only rows that pass the recipient filter for this user, account creation time
                // and choir list are kept.
                notifications.value = items
                // The server's unread_count wins. Without it the kept rows are counted, and a null
                // is_read counts as unread: rows with is_read true, false and null give 2.
                unreadCount.value = response.unread_count ?: items.count { it.is_read != true }
                loadError.value = null
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // Reached only for real failures, since cancellation is rethrown just before. The
                // previous rows stay, and the error card shows only when none are visible.
                loadError.value = inboxErrorText
            }
        // Cleared after either outcome. A cancelled run never gets here, but the run that replaced
        // it sets the flag itself.
        isLoading.value = false
    }

    val target = openedTarget.value
    // The detail replaces the whole inbox, and the function returns before the list is built.
    if (target != null) {
        // Leaving the detail clears openedTarget, which brings the list back, and invokes
        // IncrementRefreshTick on the counter the load effect is keyed on.
        NotificationDetailScreen(
            target = target,
            onBack = {
                openedTarget.value = null
                IncrementRefreshTick(refreshTick).invoke()
            },
            onRefreshWorkspace = onOpenOwnershipSettings,
            onJoinChoirWithInviteToken = onJoinChoirWithInviteToken,
            currentUserId = currentUserId,
            userAccountCreatedAt = currentUserAccountCreatedAt,
            choirs = choirs,
        )
        return
    }

    // Pinned is a view of the received notices; pinned rows lead every view.
    val visibleItems = notifications.value
        .filter { selectedFilter.value != NotificationInboxFilter.Pinned || it.resolvedPinned() }
        .sortedByDescending { it.resolvedPinned() }
    // Handed to the chips as their (NotificationInboxFilter) -> Unit callback, built from the
    // filter and both message states.
    val onSelectFilter = SelectFilter(selectedFilter, actionMessage, actionErrorMessage)

    // A Box lets the snackbar sit over the bottom of the list instead of taking room in the
    // column.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The outcome of the last row action stays in sight above the list.
            actionMessage.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Errors show in the error color below any success text, and every action clears both
            // before it starts.
            actionErrorMessage.value?.let { message ->
                Text(
                    message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // weight(1f) gives the list the height left over after the message lines.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header and filters have fixed keys and stay at the top in every state.
                item(key = "header") {
                    NotificationInboxHeader(
                        unreadCount = unreadCount.value,
                        isLoading = isLoading.value,
                        onRefresh = IncrementRefreshTick(refreshTick),
                    )
                }
                item(key = "filters") {
                    NotificationInboxFilters(selected = selectedFilter.value, onSelect = onSelectFilter)
                }
                val error = loadError.value
                // The order of these branches matters. The error card shows only when no rows are
                // visible, then the loading card, then the empty card. Once rows exist, a failed
                // or running reload leaves them in place.
                when {
                    error != null && visibleItems.isEmpty() -> item(key = "error") {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            EmptyStateCard(title = error, icon = Icons.Filled.NotificationsNone)
                            TextButton(onClick = IncrementRefreshTickAlt(refreshTick)) {
                                Text(stringResource(R.string.notification_retry_action))
                            }
                        }
                    }
                    isLoading.value && visibleItems.isEmpty() -> item(key = "loading") {
                        LoadingStateCard(title = stringResource(R.string.notification_inbox_title))
                    }
                    // Archived and All share the generic empty text, since only Pinned and Unread
                    // have their own.
                    visibleItems.isEmpty() -> item(key = "empty") {
                        EmptyStateCard(
                            title = stringResource(
                                when (selectedFilter.value) {
                                    NotificationInboxFilter.Pinned -> R.string.notification_empty_pinned
                                    NotificationInboxFilter.Unread -> R.string.notification_empty_unread
                                    else -> R.string.notification_empty_all
                                },
                            ),
                            icon = Icons.Filled.NotificationsNone,
                        )
                    }
                    else -> NotificationInboxLazyColumnContent(
                        visibleItems = visibleItems,
                        onOpenNotificationDetail = onOpenNotificationDetail,
                        busyNotificationIds = busyNotificationIds,
                        openedTarget = openedTarget,
                        coroutineScope = coroutineScope,
                        actionMessage = actionMessage,
                        actionErrorMessage = actionErrorMessage,
                        pinnedMessage = pinnedMessage,
                        unpinnedMessage = unpinnedMessage,
                        notifications = notifications,
                        pinLimitMessage = pinLimitMessage,
                        pinGenericError = pinGenericError,
                        activeChoirId = activeChoirId,
                        unreadCount = unreadCount,
                        selectedFilter = selectedFilter,
                        onRefreshWorkspace = onOpenOwnershipSettings,
                        refreshTick = refreshTick,
                        markReadError = markReadError,
                        deleteErrorMessage = deleteErrorMessage,
                        snackbarHostState = snackbarHostState,
                        deleteMessage = deleteMessage,
                        undoLabel = undoLabel,
                        restoreErrorMessage = restoreErrorMessage,
                        restoreMessage = restoreMessage,
                    ).invoke(this)
                }
            }
        }
        // Hosts the delete snackbar with its undo action.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * The title, subtitle and unread count sit on the left. A spinner replaces the refresh button
 * while loading, so no refresh can be asked for during a load.
 */
@Composable
private fun NotificationInboxHeader(unreadCount: Int, isLoading: Boolean, onRefresh: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = stringResource(R.string.notification_inbox_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.notification_inbox_subtitle),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = stringResource(R.string.notification_unread_count, unreadCount),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        if (isLoading) {
            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
        } else {
            TextButton(onClick = onRefresh) {
                Text(stringResource(R.string.notification_refresh_action))
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NotificationInboxFilters(
    selected: NotificationInboxFilter,
    onSelect: (NotificationInboxFilter) -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chips follow the enum's declaration order. The when is exhaustive, so a new filter
        // needs a label here before the code compiles.
        NotificationInboxFilter.entries.forEach { filter ->
            FilterChip(
                selected = filter == selected,
                onClick = { onSelect(filter) },
                label = {
                    Text(
                        stringResource(
                            when (filter) {
                                NotificationInboxFilter.All -> R.string.notification_filter_all
                                NotificationInboxFilter.Pinned -> R.string.notification_filter_pinned
                                NotificationInboxFilter.Unread -> R.string.notification_filter_unread
                                NotificationInboxFilter.Archived -> R.string.notification_filter_archived
                            },
                        ),
                    )
                },
            )
        }
    }
}

/**
 * One notice: title (bold while unread), excerpt and meta line; the pin toggle, and mark read,
 * archive and delete. Every action is off while the row is busy.
 */
@Composable
internal fun NotificationInboxRow(
    item: NotificationItem,
    isBusy: Boolean,
    onOpen: () -> Unit,
    onTogglePin: () -> Unit,
    onMarkRead: () -> Unit,
    onArchive: (() -> Unit)?,
    onDelete: () -> Unit,
) {
    // A null is_read counts as unread, the same rule the unread-count fallback uses.
    val isUnread = item.is_read != true
    val isPinned = item.resolvedPinned()
    // The whole row opens the notice unless it is busy, and unread rows use the higher container
    // color.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isBusy, onClick = onOpen),
        shape = MaterialTheme.shapes.large,
        color = if (isUnread) MaterialTheme.colorScheme.surfaceContainerHigh else MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 8.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unread rows get an 8 dp dot and an 8 dp gap before the title, while read rows
                // start at the title.
                if (isUnread) {
                    Surface(
                        modifier = Modifier.size(8.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary,
                    ) {}
                    Box(modifier = Modifier.size(8.dp))
                }
                Text(
                    text = item.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.notification_fallback_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (isUnread) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isBusy) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                }
                // The pin toggle stays next to the title and, like every other action, is off
                // while the row is busy.
                IconButton(onClick = onTogglePin, enabled = !isBusy) {
                    NotificationPinIcon(isPinned = isPinned)
                }
            }
            (item.body_excerpt ?: item.body)?.takeIf { it.isNotBlank() }?.let { excerpt ->
                Text(
                    text = excerpt,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(end = 10.dp),
                )
            }
            // Joins time, choir and type with " · ", skipping null or blank parts: ("2 h", null,
            // "Event") gives "2 h · Event", and all parts blank leaves no meta line.
            val meta = listOf(item.relative_time_label, item.resolvedChoirName(), item.type_label)
                .filter { !it.isNullOrBlank() }
                .joinToString(" · ")
            if (meta.isNotEmpty()) {
                Text(
                    text = meta,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                // Mark read appears only on unread rows and Archive only when a callback is given;
                // Delete is always offered.
                if (isUnread) {
                    TextButton(onClick = onMarkRead, enabled = !isBusy) {
                        Text(stringResource(R.string.notification_mark_read_action))
                    }
                }
                if (onArchive != null) {
                    TextButton(onClick = onArchive, enabled = !isBusy) {
                        Text(stringResource(R.string.notification_archive_action))
                    }
                }
                TextButton(onClick = onDelete, enabled = !isBusy) {
                    Text(stringResource(R.string.notification_delete_action), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/** A row is busy while a request on its notification runs. */
internal fun MutableState<Set<Int>>.isBusy(notificationId: Int): Boolean = notificationId in value

/** The inbox row as the detail screen's target: the fields the detail and a push carry. */
internal fun NotificationItem.toPushTarget(): PushNotificationTarget = PushNotificationTarget(
    notificationId = resolvedNotificationId(),
    type = type,
    typeLabel = type_label,
    priority = priority,
    priorityLabel = priority_label,
    title = title,
    body = body,
    senderName = sender?.display_name ?: sender?.name ?: creator_name,
    profileImageUrl = sender?.profile_image_url,
    choirId = choir_id,
    choirName = resolvedChoirName(),
    deepLink = deep_link,
    isRead = is_read,
    pinned = resolvedPinned(),
    pinnedAt = pinned_at,
    sentAt = sent_at,
    createdAt = created_at,
    relativeTimeLabel = relative_time_label,
)

/**
 * Assigns a new set instead of changing the old one, so the state sees the write and busy rows
 * recompose. Adding an id that is already present, or removing one that is absent, leaves the set
 * as it was.
 */
private fun MutableState<Set<Int>>.markBusy(notificationId: Int, busy: Boolean) {
    value = if (busy) value + notificationId else value - notificationId
}

/**
 * Pins or unpins [notification] and mirrors the server's answer into the list. A 422 is the pin
 * limit, as in the detail screen.
 */
internal fun togglePin(
    coroutineScope: CoroutineScope,
    busyNotificationIds: MutableState<Set<Int>>,
    actionMessage: MutableState<String?>,
    actionErrorMessage: MutableState<String?>,
    pinnedMessage: String,
    unpinnedMessage: String,
    notifications: MutableState<List<NotificationItem>>,
    pinLimitMessage: String,
    pinGenericError: String,
    notification: NotificationItem,
) {
    val id = notification.resolvedNotificationId()
    // An id of 0 or below cannot be sent, and a busy id already has a request in flight, so both
    // return before any state changes.
    if (id <= 0 || busyNotificationIds.isBusy(id)) return
    // Asks for the opposite of what the row shows now.
    val requestedPinned = !notification.resolvedPinned()
    busyNotificationIds.markBusy(id, true)
    actionMessage.value = null
    actionErrorMessage.value = null
    coroutineScope.launch {
        // The request runs on Dispatchers.IO, and the list and messages are written after
        // returning to the scope's own dispatcher.
        withContext(Dispatchers.IO) { pinNotificationCall(notification.toPushTarget(), requestedPinned) }
            .onSuccess { response ->
                val isPinned = response.pinned ?: requestedPinned
                val pinnedAt = response.pinned_at?.takeIf { it.isNotBlank() }
                // Both pinned and is_pinned are written with the same value, and a blank pinned_at
                // is stored as null.
                notifications.value = notifications.value.map { item ->
                    if (item.resolvedNotificationId() == id) item.copy(pinned = isPinned, is_pinned = isPinned, pinned_at = pinnedAt) else item
                }
                // The server's message wins when it is non-blank; otherwise the stock pinned or
                // unpinned text follows the final state.
                actionMessage.value = response.message?.takeIf { it.isNotBlank() } ?: if (isPinned) pinnedMessage else unpinnedMessage
            }
            .onFailure { throwable ->
                val apiError = ApiClient.parseApiMessageError(throwable)
                // A 422 means the pin limit when its code is pin_limit_reached or it carries no
                // message. Any other failure shows the parsed API message or the generic pin
                // error. For example, a 422 with another code and the message "x" shows "x", and a
                // failure with nothing to parse shows pinGenericError.
                actionErrorMessage.value = when {
                    throwable is HttpException && throwable.code() == 422 && apiError?.code == "pin_limit_reached" -> pinLimitMessage
                    throwable is HttpException && throwable.code() == 422 && apiError?.message.isNullOrBlank() -> pinLimitMessage
                    else -> apiError?.message?.takeIf { it.isNotBlank() } ?: pinGenericError
                }
            }
        // Cleared after either outcome, so the row's actions come back.
        busyNotificationIds.markBusy(id, false)
    }
}

/**
 * Marks [notification] read: the row turns read (or leaves the Unread view), the count drops, the
 * central button no longer cues it, and the list reloads to take the server's count.
 */
internal fun markRead(
    coroutineScope: CoroutineScope,
    busyNotificationIds: MutableState<Set<Int>>,
    actionMessage: MutableState<String?>,
    actionErrorMessage: MutableState<String?>,
    activeChoirId: Int,
    unreadCount: MutableState<Int>,
    notifications: MutableState<List<NotificationItem>>,
    selectedFilter: MutableState<NotificationInboxFilter>,
    onRefreshWorkspace: () -> Unit,
    refreshTick: MutableIntState,
    markReadError: String,
    notification: NotificationItem,
) {
    val id = notification.resolvedNotificationId()
    // The same guard as in togglePin.
    if (id <= 0 || busyNotificationIds.isBusy(id)) return
    busyNotificationIds.markBusy(id, true)
    actionMessage.value = null
    actionErrorMessage.value = null
    coroutineScope.launch {
        withContext(Dispatchers.IO) { markReadResponse(id) }
            .onSuccess {
                // In the Unread view the row is removed because it no longer belongs there; in any
                // other view it stays and turns read.
                notifications.value = if (selectedFilter.value == NotificationInboxFilter.Unread) {
                    notifications.value.filterNot { it.resolvedNotificationId() == id }
                } else {
                    notifications.value.map { item -> if (item.resolvedNotificationId() == id) item.copy(is_read = true) else item }
                }
                // Lowers the count only if the row was unread when tapped, and never below 0, so a
                // count already at 0 stays 0.
                if (notification.is_read != true) unreadCount.value = (unreadCount.value - 1).coerceAtLeast(0)
                DynamicCueMemory.markNotificationConsumed(activeChoirId, id)
                // The workspace refresh and tick reload run after the local update, and the reload
                // then replaces the count with the server's.
                onRefreshWorkspace()
                IncrementRefreshTick(refreshTick).invoke()
            }
            .onFailure { actionErrorMessage.value = markReadError }
        // Cleared after either outcome.
        busyNotificationIds.markBusy(id, false)
    }
}

/**
 * Deletes [notification] and offers to undo it in the snackbar; undoing restores it on the server
 * and puts it back where it was.
 */
internal fun deleteNotification(
    coroutineScope: CoroutineScope,
    busyNotificationIds: MutableState<Set<Int>>,
    notifications: MutableState<List<NotificationItem>>,
    unreadCount: MutableState<Int>,
    actionMessage: MutableState<String?>,
    actionErrorMessage: MutableState<String?>,
    deleteErrorMessage: String,
    onRefreshWorkspace: () -> Unit,
    snackbarHostState: SnackbarHostState,
    deleteMessage: String,
    undoLabel: String,
    restoreErrorMessage: String,
    restoreMessage: String,
    notification: NotificationItem,
) {
    val id = notification.resolvedNotificationId()
    // The same guard as in togglePin.
    if (id <= 0 || busyNotificationIds.isBusy(id)) return
    busyNotificationIds.markBusy(id, true)
    actionMessage.value = null
    actionErrorMessage.value = null
    coroutineScope.launch {
        val result = withContext(Dispatchers.IO) { deleteNotificationResponse(id) }
        // Busy is cleared right after the request and before the snackbar, which can wait a long
        // time for the user.
        busyNotificationIds.markBusy(id, false)
        // A failed delete leaves the list and count unchanged.
        if (result.isFailure) {
            actionErrorMessage.value = deleteErrorMessage
            return@launch
        }
        // Remembers the row's position at the moment of deletion; if the row is no longer in the
        // list, indexOfFirst gives -1, which becomes 0.
        val record = DeletedNotificationRecord(
            notification = notification,
            index = notifications.value.indexOfFirst { it.resolvedNotificationId() == id }.coerceAtLeast(0),
            wasUnread = notification.is_read != true,
        )
        notifications.value = notifications.value.filterNot { it.resolvedNotificationId() == id }
        // An unread row takes one off the count, floored at 0.
        if (record.wasUnread) unreadCount.value = (unreadCount.value - 1).coerceAtLeast(0)
        onRefreshWorkspace()
        // Suspends until the snackbar is dismissed, times out or has its undo pressed.
        val choice = snackbarHostState.showSnackbar(
            message = deleteMessage,
            actionLabel = undoLabel,
            duration = SnackbarDuration.Long,
        )
        // Anything but pressing undo keeps the delete.
        if (choice != SnackbarResult.ActionPerformed) return@launch
        runCatching {
            withContext(Dispatchers.IO) {
                ApiClient.apiService.restoreNotification(NotificationIdRequest(notification_id = id))
            }
        }.onSuccess {
            val current = notifications.value
            // Reinserts the row at its old position, clamped to the current size: a row that was
            // at index 5 of a list now holding 3 rows goes in at index 3, the end.
            notifications.value = current.toMutableList().apply { add(record.index.coerceAtMost(current.size), record.notification) }
            // Gives back the unread point only if the row was unread.
            if (record.wasUnread) unreadCount.value += 1
            actionMessage.value = restoreMessage
            onRefreshWorkspace()
        }.onFailure {
            // On a failed restore the row stays gone and only the error shows.
            actionErrorMessage.value = restoreErrorMessage
        }
    }
}

/** Archives [notification]: it leaves the inbox and shows under the Archived filter. */
internal fun archiveNotification(
    coroutineScope: CoroutineScope,
    busyNotificationIds: MutableState<Set<Int>>,
    notifications: MutableState<List<NotificationItem>>,
    unreadCount: MutableState<Int>,
    actionMessage: MutableState<String?>,
    actionErrorMessage: MutableState<String?>,
    onRefreshWorkspace: () -> Unit,
    notification: NotificationItem,
) {
    val id = notification.resolvedNotificationId()
    // The same guard as in togglePin.
    if (id <= 0 || busyNotificationIds.isBusy(id)) return
    busyNotificationIds.markBusy(id, true)
    actionMessage.value = null
    actionErrorMessage.value = null
    coroutineScope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                ApiClient.apiService.archiveNotification(NotificationIdRequest(notification_id = id))
            }
        }.onSuccess { response ->
            notifications.value = notifications.value.filterNot { it.resolvedNotificationId() == id }
            // As in markRead, only an unread row lowers the count, and never below 0.
            if (notification.is_read != true) unreadCount.value = (unreadCount.value - 1).coerceAtLeast(0)
            // A null or blank server message leaves no success line.
            actionMessage.value = response.message?.takeIf { it.isNotBlank() }
            onRefreshWorkspace()
        }.onFailure { throwable ->
            actionErrorMessage.value = ApiClient.parseApiMessageError(throwable)?.message?.takeIf { it.isNotBlank() }
                ?: throwable.message
        }
        // Cleared after either outcome, so the row's actions come back.
        busyNotificationIds.markBusy(id, false)
    }
}
