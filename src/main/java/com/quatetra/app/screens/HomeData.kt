/*
 * Loads the data behind Home: the choir's events reduced to two picks, the unread notices, and the
 * actionable invitations. Only events go through HomeEventMemoryCache; notices and invitations are
 * requested every time. The events and notices loaders catch request errors themselves but rethrow
 * cancellation.
 */
package com.quatetra.app.screens

import com.quatetra.app.network.ApiClient
import com.quatetra.app.network.Choir
import com.quatetra.app.network.InvitationDto
import com.quatetra.app.network.invitationAllowsActions
import com.quatetra.app.push.NotificationInboxVisibility
import java.time.LocalDateTime
import kotlinx.coroutines.CancellationException

/**
 * The events Home shows for a choir: the next upcoming one, and, when the attendance context may
 * surface, the event the attendance entry points at. A fresh cached entry is reused when it was
 * loaded with at least the attendance context asked for now. Null when the agenda can't be read.
 */
internal suspend fun loadHomeEvents(choirId: Int, includeAttendanceContext: Boolean): HomeEventCacheEntry? {
    // Example: an entry cached with includedAttendanceContext false is not reused when the context
    // is now asked for, so the agenda is fetched again. An entry cached with it true serves both
    // kinds of call while fresh.
    HomeEventMemoryCache.get(choirId)
        ?.takeIf { it.isFresh() && (it.includedAttendanceContext || !includeAttendanceContext) }
        ?.let { return it }
    val events = try {
        ApiClient.apiService.getEventos(choirId).items()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return null
    }
    // Events without a moment sort last through LocalDateTime.MAX, so a dated upcoming event is
    // picked before an undated one.
    val sorted = events.sortedBy { it.eventMoment() ?: LocalDateTime.MAX }
    val entry = HomeEventCacheEntry(
        nextEvent = sorted.firstOrNull { it.isUpcoming() },
        activeQrEvent = if (includeAttendanceContext) sorted.firstRelevantAttendanceEvent() else null,
        includedAttendanceContext = includeAttendanceContext,
    )
    HomeEventMemoryCache.put(choirId, entry)
    return entry
}

/**
 * The unread notices of the choir that this recipient may see (the inbox's visibility rule), the
 * newest first. Null when the request fails.
 */
internal suspend fun loadHomeNoticeSnapshot(
    choirId: Int,
    userId: Int,
    userAccountCreatedAt: String?,
    choirs: List<Choir>,
): HomeNoticeSnapshot? {
    val response = try {
        ApiClient.apiService.getNotifications(choirId = choirId, unread = true, limit = 50)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return null
    }
    // The request already asks for unread items, but any item flagged read is still dropped; a
    // missing flag counts as unread. The count therefore never exceeds the 50 items requested.
    val unread = response.items().filter { item ->
        item.is_read != true &&
            NotificationInboxVisibility.isVisibleForRecipient(item, userId, userAccountCreatedAt, choirs)
    }
    return HomeNoticeSnapshot(unreadCount = unread.size, latestUnread = unread.firstOrNull())
}

/**
 * The user's invitations that can still be accepted or rejected. Throws when the request fails.
 */
internal suspend fun loadPendingInvitations(): List<InvitationDto> =
    ApiClient.apiService.getMyInvitations().filter { invitationAllowsActions(it.normalizedStatus()) }
