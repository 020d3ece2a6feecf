package com.quatetra.app.screens

import com.quatetra.app.network.ChoirRepertoireItem

/** `key` lambda for repertoire items in the library assign `LazyColumn`; falls back to the filter key when there is no id. */
internal object LibraryAssignRepertoireKey : (Any?) -> Any {
    override fun invoke(item: Any?): Any {
        // The cast throws ClassCastException if this list holds anything other than
        // ChoirRepertoireItem.
        val r = item as ChoirRepertoireItem
        return r.id ?: r.stableFilterKey()
    }
}
