/*
 * Click callback for a repertoire row that passes the resolved score URL and a file name to
 * downloadAsset; the context, URL and item are captured when the row builds it.
 */
package com.quatetra.app.screens

import android.content.Context
import com.quatetra.app.network.RepertoireItem

/**
 * Saves the primary score file, named after the item's display title plus "-partitura".
 */
internal class RepertorioLibraryRowDownloadAction(private val context: Context, private val primaryScoreUrl: String, private val item: RepertoireItem) : () -> Unit {
    override fun invoke() {
            downloadAsset(context, primaryScoreUrl, "${item.displayTitle()}-partitura")
        
    }
}
