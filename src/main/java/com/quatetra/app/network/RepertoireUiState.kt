/*
 * Holds one immutable snapshot of the repertoire screen state and derives the shown list from it.
 * visibleItems filters items by the chosen filter, then by the search query, then sorts them by
 * title and composer, ignoring case.
 */
package com.quatetra.app.network

data class RepertoireUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val activeChoirId: Int = 0,
    val repertoires: List<ChoirRepertoireItem> = emptyList(),
    val items: List<RepertoireItem> = emptyList(),
    val query: String = "",
    val filter: RepertoireFilter = RepertoireFilter.All,
    val sortDirection: RepertoireSortDirection = RepertoireSortDirection.ASC,
    val canToggleFavorite: Boolean = false,
    val favoriteMutationIds: Set<Int> = emptySet()
) {
    /**
     * Recomputed on every read; nothing is cached.
     */
    val visibleItems: List<RepertoireItem>
        get() {
            // A query of only spaces becomes blank, so it keeps every item.
            val normalizedQuery = query.trim().lowercase()
            val filtered = items
                .asSequence()
                .filter { item ->
                    when (filter) {
                        RepertoireFilter.All -> true
                        // A null is_favorite counts as not a favorite.
                        RepertoireFilter.Favorites -> item.is_favorite == true
                        is RepertoireFilter.Repertoire -> item.repertoire_key == filter.key
                    }
                }
                .filter { item ->
                    normalizedQuery.isBlank() || item.searchText().lowercase().contains(normalizedQuery)
                }
                .sortedWith(compareBy<RepertoireItem> { it.displayTitle().lowercase() }.thenBy { it.displayComposer().lowercase() })
                .toList()
            // DESC returns a reversed view of the ascending list, so items with equal title and
            // composer also come out reversed.
            return if (sortDirection == RepertoireSortDirection.DESC) filtered.asReversed() else filtered
        }
}
