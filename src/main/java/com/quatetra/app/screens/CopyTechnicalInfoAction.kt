/*
 * Copies the technical info text to the clipboard and then shows a short toast with the given
 * success message.
 */
package com.quatetra.app.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyTechnicalInfoAction(
    private val clipboardManager: ClipboardManager,
    private val technicalInfoText: String,
    private val context: Context,
    private val copySuccess: String
) : () -> Unit {
    override fun invoke() {
        // The Compose ClipboardManager setText takes an AnnotatedString, so the plain text is
        // wrapped first.
        clipboardManager.setText(AnnotatedString(technicalInfoText))
        Toast.makeText(context, copySuccess, Toast.LENGTH_SHORT).show()
    }
}
