/*
 * A process-wide in-memory store: event lists keyed by choir id, sheets keyed by event id. Each
 * map is capped, and the earliest inserted key is dropped first. Reads return entries of any age,
 * so checking freshness is up to the caller.
 */
package com.quatetra.app.screens

internal object AttendanceMemoryCache {
    private val eventEntries = LinkedHashMap<Int, AttendanceEventsCacheEntry>()
    private val sheetEntries = LinkedHashMap<Int, AttendanceSheetCacheEntry>()

    fun getEvents(choirId: Int): AttendanceEventsCacheEntry? = eventEntries[choirId]

    fun getSheet(eventId: Int): AttendanceSheetCacheEntry? = sheetEntries[eventId]

    /**
     * Overwriting an existing key keeps its original position in the LinkedHashMap, so refreshing
     * an entry does not save it from eviction.
     */
    fun putEvents(choirId: Int, entry: AttendanceEventsCacheEntry) {
        eventEntries[choirId] = entry
        // Evict the oldest inserted entries beyond the limit.
        while (eventEntries.size > 10) {
            eventEntries.remove(eventEntries.keys.first())
        }
    }

    /**
     * Same scheme with room for 24 sheets. Adding a 25th distinct event id removes the earliest
     * inserted one.
     */
    fun putSheet(eventId: Int, entry: AttendanceSheetCacheEntry) {
        sheetEntries[eventId] = entry
        while (sheetEntries.size > 24) {
            sheetEntries.remove(sheetEntries.keys.first())
        }
    }
}
