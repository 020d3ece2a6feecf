/*
 * Opens the FAQ URL through openExternalUrl and passes openError along for that helper to use.
 */
package com.quatetra.app.screens

import android.content.Context

internal class OpenFaqUrlAction(
    private val context: Context,
    private val faqUrl: String,
    private val openError: String
) : () -> Unit {
    override fun invoke() {
        openExternalUrl(context, faqUrl, openError)
    }
}
