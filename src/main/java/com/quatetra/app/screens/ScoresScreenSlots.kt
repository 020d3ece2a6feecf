/*
 * Provides fixed composable slot contents for the scores screen: a labelled audio button body and
 * three placeholder cards for lazy list items. Each is a lambda created once, and @JvmField
 * exposes it as a plain static field with no getter. The placeholders cover three list states (no
 * active choir, loading and no scores), and the caller chooses which one to emit. Their receivers
 * restrict them to lazy list item content.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatetra.app.ui.components.EmptyStateCard
import com.quatetra.app.ui.components.LoadingStateCard

/**
 * Receiver types fix placement: the button content needs a RowScope and the placeholders need a
 * LazyItemScope, so neither can fill the other's slot.
 */
internal object ScoresScreenSlots {

    /**
     * The null description leaves the following text to name the action; the 8 dp end padding
     * keeps the icon apart from that text.
     */
    @JvmField
    val openAudioButtonContent: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Filled.GraphicEq,
        contentDescription = null,
        modifier = Modifier.padding(end = 8.dp),
    )
            Text("Mezcla")
    }

    /**
     * List-item placeholder with a LazyItemScope receiver; its texts are literals, so they are not
     * localised.
     */
    @JvmField
    val noActiveChoirItem: @Composable LazyItemScope.() -> Unit = { EmptyStateCard(
        title = "Sin coro activo",
        message = "Selecciona un coro para ver su material de estudio.",
        icon = Icons.Filled.Groups,
    )
    }

    /**
     * List-item placeholder whose literal texts ignore the device locale.
     */
    @JvmField
    val loadingItem: @Composable LazyItemScope.() -> Unit = { LoadingStateCard(title = "Cargando partituras", message = "Leyendo material del coro.")
    }

    /**
     * List-item placeholder for an empty score list; its literal Spanish texts, unlike resources,
     * are not localised.
     */
    @JvmField
    val emptyItem: @Composable LazyItemScope.() -> Unit = { EmptyStateCard(
        title = "Sin partituras visibles",
        message = "Todavía no hay partituras publicadas para este coro.",
        icon = Icons.Filled.Book,
    )
    }
}
