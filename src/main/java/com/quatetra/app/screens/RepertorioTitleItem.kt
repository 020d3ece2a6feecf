/*
 * Renders the repertoire screen header as a lazy-list item, with a localized title and subtitle
 * and a badge naming the active repertoire.
 */
package com.quatetra.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R
import com.quatetra.app.network.ChoirRepertoireItem
import com.quatetra.app.ui.components.SectionHeader

internal class RepertorioTitleItem(private val activeRepertoire: ChoirRepertoireItem?) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope) {
        // The badge shows the active repertoire's name. A null repertoire, a null name or a blank
        // name all fall back to the screen's title string.
        SectionHeader(
            title = stringResource(R.string.nav_repertoire),
            subtitle = stringResource(R.string.repertoire_subtitle_all),
            badge = activeRepertoire?.name.orEmpty().ifBlank { stringResource(R.string.nav_repertoire) },
        )
    }
}
