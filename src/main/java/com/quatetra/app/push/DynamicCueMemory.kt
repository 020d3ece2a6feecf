/*
 * Remembers, for each choir, up to 24 notification ids marked as consumed, in a synchronized
 * in-memory map. Choir ids and notification ids at or below zero are ignored.
 */
package com.quatetra.app.push

object DynamicCueMemory {
    private const val MAX_ITEMS_PER_CHOIR = 24
    private val consumedNotificationIdsByChoir = mutableMapOf<Int, MutableSet<Int>>()

    @Synchronized
    fun consumedNotificationIds(choirId: Int): Set<Int> {
        if (choirId <= 0) return emptySet()
        return consumedNotificationIdsByChoir[choirId]?.toSet() ?: emptySet()
    }

    @Synchronized
    fun markNotificationConsumed(
        choirId: Int,
        notificationId: Int
    ) {
        if (choirId <= 0 || notificationId <= 0) return

        val set = consumedNotificationIdsByChoir.getOrPut(choirId) { linkedSetOf() }
        set += notificationId

        // The set keeps insertion order, so the oldest id is evicted first: adding a 25th id drops
        // the earliest one.
        while (set.size > MAX_ITEMS_PER_CHOIR) {
            val first = set.firstOrNull() ?: break
            set.remove(first)
        }
    }
}
