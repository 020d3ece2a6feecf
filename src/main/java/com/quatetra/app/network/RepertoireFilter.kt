package com.quatetra.app.network

/**
 * Filter of the repertoire list: every item, only favourites, or the items of one repertoire
 * (matched on RepertoireItem.repertoire_key).
 */
sealed interface RepertoireFilter {
    data object All : RepertoireFilter

    data object Favorites : RepertoireFilter

    data class Repertoire(val key: String) : RepertoireFilter
}
