/*
 * Click handler for a row's share button that chooses between the caller's share sheet and a
 * direct share.
 */
package com.quatetra.app.screens

import android.content.Context
import com.quatetra.app.network.RepertoireItem

internal class LibraryRowShareAction(
    private val showManageMenu: Boolean,
    private val onOpenShareSheet: (Int, String) -> Unit,
    private val scoreId: Int,
    private val item: RepertoireItem,
    private val context: Context,
    private val primaryScoreUrl: String,
) : () -> Unit {
    override fun invoke() {
        // With the manage menu shown, the caller's sheet handles sharing. Otherwise the primary
        // score URL goes straight to shareAsset under the item's title.
        if (showManageMenu) {
            onOpenShareSheet(scoreId, item.displayTitle())
        } else {
            shareAsset(context, item.displayTitle(), primaryScoreUrl)
        }
    }
}
