package com.quatetra.app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.quatetra.app.R

/**
 * Placeholder: shows the title only, until LibraryScreen.kt compiles; it has the same signature.
 */
@Composable
fun LibraryScreen(
    activeChoirId: Int,
    canManageLibrary: Boolean,
    onOpenViewer: (Int, ScoreViewerMode) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.more_library), style = MaterialTheme.typography.titleLarge)
    }
}
