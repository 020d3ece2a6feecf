package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.quatetra.app.network.RepertoireItem
import com.quatetra.app.network.RepertoireUiState

// Renders the library row for the item at the given index of the lazy list.
class RepertorioLibraryItemContent(private val items: List<Any?>, private val uiState: RepertoireUiState, private val onFavoriteToggle: Function1<RepertoireItem, Unit>, private val onOpenViewer: Function2<RepertoireItem, String, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Bits 14 (1..3) hold the scope argument's change state. If they are unset, the state is
        // computed: 4 means changed, 2 means same.
        var dirty: Int = if ((changed and 14) == 0) {
            changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            changed
        }
        // Bits 112 (4..6) do the same for index: 32 means changed, 16 means same.
        if ((changed and 112) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Under mask 731, 146 means both scope and index are unchanged, so the row can be skipped
        // while the composer allows it.
        if ((((dirty and 731) == 146) && composer.skipping)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
        }
        // Items that are not a RepertoireItem throw ClassCastException here.
        val item = items[index] as RepertoireItem
        // The replace group must be closed by endReplaceGroup on this same path.
        composer.startReplaceGroup(1606240133)
        sourceInformation(composer, "C*338@14207L512:RepertorioScreen.kt#s90vl0")
        // 0x30 marks the section argument as static
        RepertorioLibraryRow(item, RepertorioSection.TODAS, uiState.canToggleFavorite, uiState.favoriteMutationIds.contains(item.assignmentId()), onFavoriteToggle, onOpenViewer, composer, 0x30)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
