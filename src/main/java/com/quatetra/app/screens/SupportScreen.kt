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
 * Placeholder for the Support screen: shows its title only, until the screen is written.
 */
@Composable
fun SupportScreen(
    userName: String,
    userEmail: String,
    userId: Int,
    activeChoirName: String?,
    activeChoirId: Int,
    planName: String?,
    entitlementStatus: String,
    onBackToProfile: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.support_title), style = MaterialTheme.typography.titleLarge)
    }
}
