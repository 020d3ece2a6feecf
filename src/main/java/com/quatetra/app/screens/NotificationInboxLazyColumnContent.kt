/*
 * Adds the inbox list's rows. When invoked with a LazyListScope, it adds one keyed row per visible
 * notification and wires that row to open, pin, mark-read, archive and delete actions. The mutable
 * holders for the notification list, unread count, busy ids, messages, filter and refresh tick are
 * passed in and handed to those actions along with the coroutine scope, so every action shares the
 * caller's state. Because it implements Function1<LazyListScope, Unit>, it has the same type as a
 * LazyListScope.() -> Unit content lambda.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quatetra.app.push.NotificationItem
import com.quatetra.app.push.PushNotificationTarget

import kotlinx.coroutines.CoroutineScope

/**
 * The class keeps no state of its own. Each MutableState parameter is read or passed on by
 * reference, so changes made through the row actions show up in the caller's composition.
 */
internal class NotificationInboxLazyColumnContent(
    private val visibleItems: List<NotificationItem>,
    private val onOpenNotificationDetail: (PushNotificationTarget) -> Unit,
    private val busyNotificationIds: MutableState<Set<Int>>,
    private val openedTarget: MutableState<PushNotificationTarget?>,
    private val coroutineScope: CoroutineScope,
    private val actionMessage: MutableState<String?>,
    private val actionErrorMessage: MutableState<String?>,
    private val pinnedMessage: String,
    private val unpinnedMessage: String,
    private val notifications: MutableState<List<NotificationItem>>,
    private val pinLimitMessage: String,
    private val pinGenericError: String,
    private val activeChoirId: Int,
    private val unreadCount: MutableState<Int>,
    private val selectedFilter: MutableState<NotificationInboxFilter>,
    private val onRefreshWorkspace: () -> Unit,
    private val refreshTick: MutableIntState,
    private val markReadError: String,
    private val deleteErrorMessage: String,
    private val snackbarHostState: SnackbarHostState,
    private val deleteMessage: String,
    private val undoLabel: String,
    private val restoreErrorMessage: String,
    private val restoreMessage: String,
) : Function1<LazyListScope, Unit> {
  /**
   * visibleItems is used exactly as given, because this method does no filtering or sorting. If
   * the list is empty, no rows are added.
   */
  override fun invoke(scope: LazyListScope) {
    // Rows are keyed by notification id (NotificationStableKey: the item's hash when it has none)
    // so remembered row state follows its notification when items are pinned, removed or
    // reordered. Compose rejects duplicate keys, so ids must be unique within visibleItems.
    scope.items(
        visibleItems,
        key = NotificationStableKey
        ){ item ->
          val target = item.toPushTarget()
          // isBusy checks the shared busy set by the item's resolved id. While any action holds
          // that id in the set, the row is given isBusy = true.
          val isBusy = busyNotificationIds.isBusy(
              item.resolvedNotificationId()
          )
          // Keyed on the callback and the target, so the open action is reused across
          // recompositions and rebuilt only when either changes. The pin, read, archive and delete
          // actions below are created again on every composition.
          val onOpen = remember(
              onOpenNotificationDetail,
              target
          ){
             // The action receives both the caller's callback and the shared openedTarget holder,
             // along with this row's target.
             OpenNotificationTarget(onOpenNotificationDetail,target,openedTarget)
          }
          // Each action captures the item for this row when it is created. Because these actions
          // are created again on every composition, they use the current item, messages and
          // holders rather than stale copies.
          NotificationInboxRow(
              item = item,
              isBusy = isBusy,
              onOpen = onOpen,
              onTogglePin = PinToggleAction(
                  item,
                  coroutineScope,
                  busyNotificationIds,
                  actionMessage,
                  actionErrorMessage,
                  pinnedMessage,
                  unpinnedMessage,
                  notifications,
                  pinLimitMessage,
                  pinGenericError
              ),
              onMarkRead = MarkReadAction(
                  item,
                  coroutineScope,
                  busyNotificationIds,
                  actionMessage,
                  actionErrorMessage,
                  activeChoirId,
                  unreadCount,
                  notifications,
                  selectedFilter,
                  onRefreshWorkspace,
                  refreshTick,
                  markReadError
              ),
              // The archived view has nothing more to archive.
              onArchive = if (selectedFilter.value == NotificationInboxFilter.Archived) null else {
                  {
                      // Archiving is a plain function call inside a lambda, not an action object.
                      // It runs only when the row invokes onArchive, using the captured item.
                      // Reading selectedFilter.value during composition means a filter change
                      // recomposes the row and adds or removes this action.
                      archiveNotification(
                          coroutineScope,
                          busyNotificationIds,
                          notifications,
                          unreadCount,
                          actionMessage,
                          actionErrorMessage,
                          onRefreshWorkspace,
                          item
                      )
                  }
              },
              onDelete = DeleteNotificationAction(
                  item,
                  coroutineScope,
                  busyNotificationIds,
                  notifications,
                  unreadCount,
                  actionMessage,
                  actionErrorMessage,
                  deleteErrorMessage,
                  onRefreshWorkspace,
                  snackbarHostState,
                  deleteMessage,
                  undoLabel,
                  restoreErrorMessage,
                  restoreMessage
              )
          )
        }
  }
}
