/*
 * Stores each edit of the note draft text as it is, with no trimming, which happens only on
 * commit.
 */
package com.quatetra.app.screens

import androidx.compose.runtime.MutableState

internal class PendingNoteTextChangeHandler(
    private val pendingNoteText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        pendingNoteText.value = it
    }
}
