/*
 * Click handler that downloads the primary score URL and names the file after the display title,
 * so "Adagio" becomes "Adagio-partitura".
 */
package com.quatetra.app.screens

import android.content.Context
import com.quatetra.app.network.RepertoireItem

internal class LibraryRowDownloadAction(
    private val context: Context,
    private val primaryScoreUrl: String,
    private val item: RepertoireItem,
) : () -> Unit {
    override fun invoke() {
        downloadAsset(context, primaryScoreUrl, "${item.displayTitle()}-partitura")
    }
}
