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
import com.quatetra.app.network.CapabilityFeatureGate

/**
 * Placeholder for the Repertoire screen: shows its title only, until the screen is written.
 */
@Composable
fun RepertorioScreen(
    activeChoirId: Int,
    capabilityGate: CapabilityFeatureGate,
    initialSection: RepertorioSection,
    onOpenScoreViewer: (Int, ScoreViewerMode) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.nav_repertoire), style = MaterialTheme.typography.titleLarge)
    }
}
