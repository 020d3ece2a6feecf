package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.runtime.Composable
import com.quatetra.app.ui.components.EmptyStateCard

internal object ComposableSingletonsScoresScreenKt4 {

    /**
     * List-item placeholder for an empty score list; its literal Spanish texts, unlike resources,
     * are not localised.
     */
    @JvmField
    val lambda1: @Composable LazyItemScope.() -> Unit = { EmptyStateCard(
        title = "Sin partituras visibles",
        message = "Todavía no hay partituras publicadas para este coro.",
        icon = Icons.Filled.Book,
    )
    }
}
