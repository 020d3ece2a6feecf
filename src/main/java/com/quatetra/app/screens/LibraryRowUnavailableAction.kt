/*
 * Click handler that shows the repertoire_format_unavailable string as a short toast, using the
 * given context for both the string and the toast.
 */
package com.quatetra.app.screens

import android.content.Context
import android.widget.Toast
import com.quatetra.app.R

internal class LibraryRowUnavailableAction(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, context.getString(R.string.repertoire_format_unavailable), Toast.LENGTH_SHORT).show()
    }
}
