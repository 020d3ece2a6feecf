package com.quatetra.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsScoresScreenKt1 {

    /**
     * The null description leaves the following text to name the action; the 8 dp end padding
     * keeps the icon apart from that text.
     */
    @JvmField
    val lambda1: @Composable RowScope.() -> Unit = { Icon(
        imageVector = Icons.Filled.GraphicEq,
        contentDescription = null,
        modifier = Modifier.padding(end = 8.dp),
    )
            Text("Mezcla")
    }
}
