package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import com.quatetra.app.ui.components.EmptyStateCard

internal object ComposableSingletonsScoresScreenKt2 {

    /**
     * List-item placeholder with a LazyItemScope receiver; its texts are literals, so they are not
     * localised.
     */
    @JvmField
    val lambda1: @Composable LazyItemScope.() -> Unit = { EmptyStateCard(
        title = "Sin coro activo",
        message = "Selecciona un coro para ver su material de estudio.",
        icon = Icons.Filled.Groups,
    )
    }
}
