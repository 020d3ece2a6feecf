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
import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.WorkspacePlan

/**
 * Placeholder for the Plans screen: shows its title only, until the screen is written.
 */
@Composable
fun PlansScreen(
    entitlement: WorkspacePlan?,
    status: String,
    capabilities: CapabilityData?,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.plans_header_title), style = MaterialTheme.typography.titleLarge)
    }
}
