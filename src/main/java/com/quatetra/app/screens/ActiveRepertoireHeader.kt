/*
 * Shows the score section header in a lazy list, badged with the active repertoire's name.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quatetra.app.network.ChoirRepertoireItem
import com.quatetra.app.ui.components.SectionHeader

@Composable
internal fun LazyItemScope.ActiveRepertoireHeader(activeRepertoire: ChoirRepertoireItem?) {
    // A null repertoire or blank name shows the generic badge instead.
    val name = activeRepertoire?.name ?: ""
    SectionHeader(
        "Partituras",
        "Material del coro activo.",
        badge = if (name.isBlank()) "Repertorio" else name
    )
}
