/*
 * Gathers repertoire items that may arrive under any of four list fields. Null lists are skipped,
 * and the lists are read in the order repertorio, scores, items, data.
 */
package com.quatetra.app.network

data class RepertorioResponse(
    val success: Boolean? = null,
    val status: String? = null,
    val repertorio: List<RepertoireItem>? = null,
    val scores: List<RepertoireItem>? = null,
    val items: List<RepertoireItem>? = null,
    val data: List<RepertoireItem>? = null,
    val message: String? = null
) {
    fun itemsList(): List<RepertoireItem> {
        val allItems = listOfNotNull(repertorio, scores, items, data).flatten()
        // Items sharing a stable key are merged, keeping first-seen order
        val merged = LinkedHashMap<String, RepertoireItem>()
        for (item in allItems) {
            val key = item.stableKey()
            // A repeated key merges the earlier item with the later one. A key seen once keeps its
            // item as is.
            merged[key] = merged[key]?.mergeWith(item) ?: item
        }
        return merged.values.toList()
    }
}
