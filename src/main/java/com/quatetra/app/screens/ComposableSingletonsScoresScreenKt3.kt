package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.ui.components.LoadingStateCard

internal object ComposableSingletonsScoresScreenKt3 {

    /**
     * List-item placeholder whose literal texts ignore the device locale.
     */
    @JvmField
    val lambda1: @Composable LazyItemScope.() -> Unit = { LoadingStateCard(title = "Cargando partituras", message = "Leyendo material del coro.")
    }
}
