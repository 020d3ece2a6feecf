/*
 * Click handler that shares a row's primary score URL, labelled with the item's display title,
 * using the captured Context.
 */
package com.quatetra.app.screens

import android.content.Context
import com.quatetra.app.network.RepertoireItem

internal class RepertorioLibraryRowShare(private val context: Context, private val item: RepertoireItem, private val primaryScoreUrl: String) : () -> Unit {
    override fun invoke() {
            shareAsset(context, item.displayTitle(), primaryScoreUrl)
        
    }
}
